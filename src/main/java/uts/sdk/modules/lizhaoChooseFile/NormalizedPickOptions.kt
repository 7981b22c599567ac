/*
 * Pick settings whose fields are all non-null and marked JsonNotNull, mirroring the nullable
 * PickFilesOptions fields; multiple defaults to false.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class NormalizedPickOptions(
    @JsonNotNull
    var accept: String,
    @JsonNotNull
    var multiple: Boolean = false,
    @JsonNotNull
    var maxCount: Number,
    @JsonNotNull
    var maxSize: Number,
    @JsonNotNull
    var filename: String
) : UTSObject()
