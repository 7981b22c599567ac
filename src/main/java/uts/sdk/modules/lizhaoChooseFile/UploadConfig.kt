/*
 * Holds the settings for an upload as a UTSObject. Only url is required and marked JsonNotNull;
 * every other field is nullable and defaults to null. The callbacks are typed Kotlin functions
 * taking UploadProgress, ChooseFileFail or Any.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class UploadConfig (
    @JsonNotNull
    open var url: String,
    open var name: String? = null,
    open var header: UTSJSONObject? = null,
    open var formData: UTSJSONObject? = null,
    open var timeout: Number? = null,
    open var sequential: Boolean? = null,
    open var stopOnFail: Boolean? = null,
    open var progress: ((UploadProgress)->Unit)? = null,
    open var success: ((Any)->Unit)? = null,
    open var fail: ((ChooseFileFail)->Unit)? = null,
    open var complete: ((Any)->Unit)? = null,
) : UTSObject()
