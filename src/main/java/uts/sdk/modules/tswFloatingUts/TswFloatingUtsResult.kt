/*
 * Result shape with a numeric code and a JSON data object, both marked @JsonNotNull.
 */
package uts.sdk.modules.tswFloatingUts

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class TswFloatingUtsResult (
	@JsonNotNull
	open var code: Number,
	@JsonNotNull
	open var data: UTSJSONObject
) : UTSObject()
