/*
 * Record for one picked file whose eight fields are all non-null; size and lastModified are
 * numbers, and the rest, including path, url and source, are strings.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PickedFile (
    @JsonNotNull
    open var name: String,
    @JsonNotNull
    open var size: Number,
    @JsonNotNull
    open var type: String,
    @JsonNotNull
    open var path: String,
    @JsonNotNull
    open var url: String,
    @JsonNotNull
    open var lastModified: Number,
    @JsonNotNull
    open var source: String,
    @JsonNotNull
    open var ext: String
) : UTSObject()
