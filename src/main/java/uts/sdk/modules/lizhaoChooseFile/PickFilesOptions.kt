package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Multi-file variant where every field may be null; success receives UTSArray<Any>, not typed
 * entries.
 */
open class PickFilesOptions(
    open var accept: String? = null,
    open var multiple: Boolean? = null,
    open var maxCount: Number? = null,
    open var maxSize: Number? = null,
    open var filename: String? = null,
    open var upload: UploadConfig? = null,
    open var success: ((res: UTSArray<Any>) -> Unit)? = null,
    open var fail: ((error: ChooseFileFail) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null
) : UTSObject()
