/*
 * UTSJSONObject form of UploadFilesOptions that stores all four callbacks as UTSCallback rather
 * than typed functions.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UploadFilesOptionsJSONObject : UTSJSONObject() {
    /**
     * Since files and url are lateinit, reading either before it is set throws
     * UninitializedPropertyAccessException; the remaining fields default to null.
     */
    open lateinit var files: UTSArray<PickedFile>
    open var filesPayloadJson: String? = null
    open lateinit var url: String
    open var name: String? = null
    open var header: UTSJSONObject? = null
    open var formData: UTSJSONObject? = null
    open var timeout: Number? = null
    open var sequential: Boolean? = null
    open var stopOnFail: Boolean? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
    open var progress: UTSCallback? = null
}
