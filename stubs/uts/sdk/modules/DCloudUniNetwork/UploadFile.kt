// Stand-in for uni-app's network module (uts.sdk.modules.DCloudUniNetwork), which no package registry serves:
// the upload types that lizhaoChooseFile calls. io.dcloud.uniapp.extapi.uploadFile does the upload with OkHttp.
package uts.sdk.modules.DCloudUniNetwork

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class UploadFileOptions(
    open var url: String,
    open var filePath: String? = null,
    open var name: String? = null,
    open var header: UTSJSONObject? = null,
    open var formData: UTSJSONObject? = null,
    open var timeout: Number? = null,
    open var success: ((UploadFileSuccess) -> Unit)? = null,
    open var fail: ((UploadFileFail) -> Unit)? = null
) : UTSObject()

open class UploadFileSuccess(open var statusCode: Number, open var data: String) : UTSObject()

open class UploadFileFail(open var errCode: Number, open var errMsg: String) : UTSObject()

open class OnProgressUpdateResult(
    open var progress: Number,
    open var totalBytesSent: Number,
    open var totalBytesExpectedToSend: Number
) : UTSObject()

interface UploadTask {
    fun abort()
    fun onProgressUpdate(callback: (result: OnProgressUpdateResult) -> Unit)
}
