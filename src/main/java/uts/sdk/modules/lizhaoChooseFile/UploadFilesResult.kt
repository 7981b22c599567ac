/*
 * Result of a multi-file upload. It holds the PickedFile list, the UploadSuccessItem results,
 * successCount and failCount, and all four are required.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class UploadFilesResult (
    @JsonNotNull
    open var files: UTSArray<PickedFile>,
    @JsonNotNull
    open var results: UTSArray<UploadSuccessItem>,
    @JsonNotNull
    open var successCount: Number,
    @JsonNotNull
    open var failCount: Number,
) : UTSObject()
