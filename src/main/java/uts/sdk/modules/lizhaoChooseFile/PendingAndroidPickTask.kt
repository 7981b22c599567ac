/*
 * Bundles the caller's PickFilesOptions, a NormalizedPickOptions and a sourceTag string, all three
 * required and non-null.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

class PendingAndroidPickTask(
    @JsonNotNull
    var options: PickFilesOptions,
    @JsonNotNull
    var normalized: NormalizedPickOptions,
    @JsonNotNull
    var sourceTag: String
) : UTSObject()
