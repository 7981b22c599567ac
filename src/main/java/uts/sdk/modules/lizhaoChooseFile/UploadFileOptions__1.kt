/*
 * Options for uploading a single PickedFile, where file and url are required and marked
 * JsonNotNull. Unlike UploadConfig, success receives an UploadSuccessItem, and there are no
 * sequential or stopOnFail fields.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class UploadFileOptions__1 (
    @JsonNotNull
    open var file: PickedFile,
    @JsonNotNull
    open var url: String,
    open var name: String? = null,
    open var header: UTSJSONObject? = null,
    open var formData: UTSJSONObject? = null,
    open var timeout: Number? = null,
    open var success: ((UploadSuccessItem)->Unit)? = null,
    open var fail: ((ChooseFileFail)->Unit)? = null,
    open var complete: ((Any)->Unit)? = null,
    open var progress: ((UploadProgress)->Unit)? = null,
) : UTSObject()
