/*
 * JSON-object form of the single-file options with the same nullable fields, but callbacks are
 * untyped UTSCallback values and upload is an UploadConfigJSONObject.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PickFileOptionsJSONObject : UTSJSONObject() {
    open var accept: String? = null
    open var maxSize: Number? = null
    open var filename: String? = null
    open var upload: UploadConfigJSONObject? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
