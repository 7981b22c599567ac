/*
 * Upload settings where url, name and timeout are required, header and formData stay nullable JSON
 * objects, and sequential and stopOnFail default to false.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

class NormalizedUploadOptions(
    @JsonNotNull
    var url: String,
    @JsonNotNull
    var name: String,
    var header: UTSJSONObject? = null,
    var formData: UTSJSONObject? = null,
    @JsonNotNull
    var timeout: Number,
    @JsonNotNull
    var sequential: Boolean = false,
    @JsonNotNull
    var stopOnFail: Boolean = false
) : UTSObject()
