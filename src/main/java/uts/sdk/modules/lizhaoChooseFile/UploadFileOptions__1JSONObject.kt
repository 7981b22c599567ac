/*
 * Carries the same fields as UploadFileOptions__1 in UTSJSONObject form, with the callbacks held
 * as UTSCallback.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UploadFileOptions__1JSONObject : UTSJSONObject() {
    /**
     * Both file and url are lateinit, so reading either before assignment throws.
     */
    open lateinit var file: PickedFile
    open lateinit var url: String
    open var name: String? = null
    open var header: UTSJSONObject? = null
    open var formData: UTSJSONObject? = null
    open var timeout: Number? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
    open var progress: UTSCallback? = null
}
