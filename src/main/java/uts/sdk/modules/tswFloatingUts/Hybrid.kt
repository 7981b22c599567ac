package uts.sdk.modules.tswFloatingUts

import io.dcloud.uts.UTSJSONObject

/**
 * Lets any Map be returned to callers as a UTSJSONObject.
 */
fun <K, V> Map<K, V>.toJSON(): UTSJSONObject {
    return UTSJSONObject(this)
}
