/*
 * Options for uploading a list of PickedFile values, where files and url must be non-null. Its
 * success callback takes an UploadFilesResult, while fail, complete and progress match the
 * single-file options.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class UploadFilesOptions (
    @JsonNotNull
    open var files: UTSArray<PickedFile>,
    open var filesPayloadJson: String? = null,
    @JsonNotNull
    open var url: String,
    open var name: String? = null,
    open var header: UTSJSONObject? = null,
    open var formData: UTSJSONObject? = null,
    open var timeout: Number? = null,
    open var sequential: Boolean? = null,
    open var stopOnFail: Boolean? = null,
    open var success: ((UploadFilesResult)->Unit)? = null,
    open var fail: ((ChooseFileFail)->Unit)? = null,
    open var complete: ((Any)->Unit)? = null,
    open var progress: ((UploadProgress)->Unit)? = null,
) : UTSObject()
