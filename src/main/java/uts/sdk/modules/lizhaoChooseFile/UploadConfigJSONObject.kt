/*
 * Mirrors UploadConfig as a UTSJSONObject subclass, but holds its callbacks as untyped UTSCallback
 * values.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UploadConfigJSONObject : UTSJSONObject() {
    /**
     * Because url is lateinit, reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    open lateinit var url: String
    open var name: String? = null
    open var header: UTSJSONObject? = null
    open var formData: UTSJSONObject? = null
    open var timeout: Number? = null
    open var sequential: Boolean? = null
    open var stopOnFail: Boolean? = null
    open var progress: UTSCallback? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
