package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uniapp.UniError

class ChooseFileNativeFailImpl(errCode: Number, details: Any? = null) : UniError(), ChooseFileFail {
    override lateinit var errCode: Number
    override var details: Any? = null

    init {
        this.errSubject = UniErrorSubject
        this.errCode = errCode
        // Codes absent from ChooseFileErrors give an empty errMsg, never null.
        this.errMsg = ChooseFileErrors[errCode] ?: ""
        // data and details hold the same value.
        this.data = details
        this.details = details
    }
}
