/*
 * JSON-object form of the multi-file options, adding multiple and maxCount to the single-file
 * fields; callbacks are untyped UTSCallback values and upload is an UploadConfigJSONObject.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PickFilesOptionsJSONObject : UTSJSONObject() {
    open var accept: String? = null
    open var multiple: Boolean? = null
    open var maxCount: Number? = null
    open var maxSize: Number? = null
    open var filename: String? = null
    open var upload: UploadConfigJSONObject? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
