/*
 * Single-file variant where every field may be null; success receives one PickedFile, fail a
 * ChooseFileFail, and complete receives Any.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.UTSObject

open class PickFileOptions(
    open var accept: String? = null,
    open var maxSize: Number? = null,
    open var filename: String? = null,
    open var upload: UploadConfig? = null,
    open var success: ((res: PickedFile) -> Unit)? = null,
    open var fail: ((error: ChooseFileFail) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null
) : UTSObject()
