package uts.sdk.modules.tswLuyinUts

import io.dcloud.uts.UTSCallback

fun startRecordWithPCM(callback: (String) -> Unit) {
	Hybrid.startRecordWithPCM(callback)
}

fun stopRecordWithPCM() {
	Hybrid.stopRecordWithPCM()
}

fun startRecordWithPCMByJs(callback: UTSCallback) {
	return startRecordWithPCM(fun(data: String) {
			callback.invoke(data)
		})
}

fun stopRecordWithPCMByJs() {
	stopRecordWithPCM()
}
