package uts.sdk.modules.lizhaoChooseFile

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns

import io.dcloud.uniapp.extapi.uploadFile as uni_uploadFile
import io.dcloud.uts.*
import io.dcloud.uts.Map

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

import uts.sdk.modules.DCloudUniNetwork.OnProgressUpdateResult
import uts.sdk.modules.DCloudUniNetwork.UploadFileFail
import uts.sdk.modules.DCloudUniNetwork.UploadFileOptions
import uts.sdk.modules.DCloudUniNetwork.UploadFileSuccess
import uts.sdk.modules.DCloudUniNetwork.UploadTask

/**
 * Prefix for every console line in this module; copyContentUriToCache also uses it to name its
 * cache subfolder, as "<subject>-upload".
 */
val UniErrorSubject = "demo-choose-file"
/**
 * Maps each error code that createFail and createUploadFail are called with in this file to a
 * short text. For example, 9011004 is raised when more files come back than maxCount allows, and
 * 9011011 when no local upload path can be produced.
 */
val ChooseFileErrors: Map<Number, String> = Map<Number, String>(
    _uA(
        _uA(9011001, "platform unsupported"),
        _uA(9011002, "user cancelled"),
        _uA(9011003, "permission denied"),
        _uA(9011004, "count exceeded"),
        _uA(9011005, "invalid file type"),
        _uA(9011006, "file size exceeded"),
        _uA(9011007, "system error"),
        _uA(9011008, "invalid upload options"),
        _uA(9011009, "upload failed"),
        _uA(9011010, "upload aborted"),
        _uA(9011011, "upload file path convert failed")
    )
)
/**
 * The single factory behind createFail and createUploadFail. details is passed through untouched
 * so that callers can inspect what triggered the error, such as the rejected PickedFile, the raw
 * native failure or a JSON object with a "reason" key.
 */
fun createChooseFileFail(errCode: Number, details: Any? = null): ChooseFileFail {
    return ChooseFileNativeFailImpl(errCode, details)
}
val UPLOAD_CALLBACK_TIMEOUT_FALLBACK_MS: Number = 120000
val UPLOAD_CALLBACK_TIMEOUT_BUFFER_MS: Number = 1500
/**
 * Lowercases the text form from toTextOrEmpty, so null, objects and other non-text values all
 * compare as "".
 */
fun asLowerText(value: Any?): String {
    return toTextOrEmpty(value).toLowerCase()
}
/**
 * Converts only strings, numbers (base 10) and booleans. Any other value, objects included, yields
 * "" rather than a serialized form; toText further down serializes such values instead.
 */
fun toTextOrEmpty(value: Any?): String {
    if (value == null) {
        return ""
    }
    if (UTSAndroid.`typeof`(value) == "string") {
        return value as String
    }
    if (UTSAndroid.`typeof`(value) == "number") {
        return (value as Number).toString(10)
    }
    if (UTSAndroid.`typeof`(value) == "boolean") {
        return if (value as Boolean) {
            "true"
        } else {
            "false"
        }
    }
    return ""
}
/**
 * Coerces a loose value into a number with 0 as the fallback. null gives 0 and true gives 1. A
 * string such as " 2048 " is trimmed and parsed to 2048, while "abc" parses to NaN and returns 0.
 */
fun toNumberOrZero(value: Any?): Number {
    if (value == null) {
        return 0
    }
    if (UTSAndroid.`typeof`(value) == "number") {
        return value as Number
    }
    if (UTSAndroid.`typeof`(value) == "boolean") {
        return if (value as Boolean) {
            1
        } else {
            0
        }
    }
    val text = toTextOrEmpty(value).trim()
    if (text == "") {
        return 0
    }
    val number = parseFloat(text)
    if (isNaN(number)) {
        return 0
    }
    return number
}
/**
 * Returns null for a null source or an empty key. This lets callers chain field fallbacks with
 * plain null checks, as handleChooseFileSuccess does with name/fileName and path/tempFilePath.
 */
fun getObjectField(source: UTSJSONObject?, key: String): Any? {
    if (source == null) {
        return null
    }
    if (key == "") {
        return null
    }
    return source[key]
}
/**
 * Takes the last dot-separated segment, trims it and lowercases it. "report.final.PDF" gives
 * "pdf". "README" has a single part and gives "". "archive." ends with an empty segment and also
 * gives "".
 */
fun parseExt(name: String): String {
    val parts: UTSArray<String> = name.split(".")
    if (parts.length <= 1) {
        return ""
    }
    var ext = ""
    var i: Number = 0
    while (i < parts.length) {
        ext = parts[i]
        i++
    }
    ext = ext.trim()
    if (ext == "") {
        return ""
    }
    return ext.toLowerCase()
}
fun parseAcceptTokens(accept: String): UTSArray<String> {
    if (accept == "" || accept == "*" || accept == "*/*") {
        return UTSArray()
    }
    val parts = accept.split(",")
    val source: UTSArray<String> = UTSArray()
    var i: Number = 0
    while (i < parts.length) {
        val token = parts[i].trim().toLowerCase()
        if (token != "") {
            source.push(token)
        }
        i++
    }
    return source
}
/**
 * The reverse of guessMimeTypeFromExt. isAcceptedFile uses it so that a MIME token still matches
 * by extension when the file's reported type differs. image/jpeg maps to two extensions, and an
 * unknown MIME gives an empty list, so the later indexOf check fails.
 */
fun mimeToExtList(mime: String): UTSArray<String> {
    when (mime) {
        "image/jpeg" -> {
            return _uA("jpg", "jpeg")
        }
        "image/png" -> {
            return _uA("png")
        }
        "image/gif" -> {
            return _uA("gif")
        }
        "image/webp" -> {
            return _uA("webp")
        }
        "image/bmp" -> {
            return _uA("bmp")
        }
        "image/svg+xml" -> {
            return _uA("svg")
        }
        "image/heic" -> {
            return _uA("heic")
        }
        "video/mp4" -> {
            return _uA("mp4")
        }
        "video/quicktime" -> {
            return _uA("mov")
        }
        "video/x-msvideo" -> {
            return _uA("avi")
        }
        "video/x-matroska" -> {
            return _uA("mkv")
        }
        "audio/mpeg" -> {
            return _uA("mp3")
        }
        "audio/wav" -> {
            return _uA("wav")
        }
        "audio/mp4" -> {
            return _uA("m4a")
        }
        "application/pdf" -> {
            return _uA("pdf")
        }
        "application/msword" -> {
            return _uA("doc")
        }
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> {
            return _uA("docx")
        }
        "application/vnd.ms-excel" -> {
            return _uA("xls")
        }
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> {
            return _uA("xlsx")
        }
        "application/vnd.ms-powerpoint" -> {
            return _uA("ppt")
        }
        "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> {
            return _uA("pptx")
        }
        "text/plain" -> {
            return _uA("txt")
        }
        "application/zip" -> {
            return _uA("zip")
        }
        "application/x-rar-compressed", "application/vnd.rar" -> {
            return _uA("rar")
        }
        "application/ofd", "application/x-ofd" -> {
            return _uA("ofd")
        }
        else -> {
            return UTSArray()
        }
    }
}
/**
 * Expects an already lowercased extension, since callers pass parseExt output. An empty or unknown
 * extension yields "", and "" never equals an accept token.
 */
fun guessMimeTypeFromExt(ext: String): String {
    when (ext) {
        "" -> {
            return ""
        }
        "jpg" -> {
            return "image/jpeg"
        }
        "jpeg" -> {
            return "image/jpeg"
        }
        "png" -> {
            return "image/png"
        }
        "gif" -> {
            return "image/gif"
        }
        "webp" -> {
            return "image/webp"
        }
        "bmp" -> {
            return "image/bmp"
        }
        "svg" -> {
            return "image/svg+xml"
        }
        "heic" -> {
            return "image/heic"
        }
        "mp4" -> {
            return "video/mp4"
        }
        "mov" -> {
            return "video/quicktime"
        }
        "avi" -> {
            return "video/x-msvideo"
        }
        "mkv" -> {
            return "video/x-matroska"
        }
        "mp3" -> {
            return "audio/mpeg"
        }
        "wav" -> {
            return "audio/wav"
        }
        "m4a" -> {
            return "audio/mp4"
        }
        "pdf" -> {
            return "application/pdf"
        }
        "doc" -> {
            return "application/msword"
        }
        "docx" -> {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        }
        "xls" -> {
            return "application/vnd.ms-excel"
        }
        "xlsx" -> {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        }
        "ppt" -> {
            return "application/vnd.ms-powerpoint"
        }
        "pptx" -> {
            return "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        }
        "txt" -> {
            return "text/plain"
        }
        "zip" -> {
            return "application/zip"
        }
        "rar" -> {
            return "application/x-rar-compressed"
        }
        "ofd" -> {
            return "application/ofd"
        }
        else -> {
            return ""
        }
    }
}
/**
 * Builds fully populated options from optional input. maxCount is honoured only when multiple is
 * true, and a non-positive count falls back to 9 or 1. So multiple=true with maxCount=0 gives 9,
 * while multiple=false with maxCount=5 gives 1.
 */
fun normalizeOptions(options: PickFilesOptions): NormalizedPickOptions {
    val result = NormalizedPickOptions(accept = "*/*", multiple = false, maxCount = 1, maxSize = 0, filename = "")
    if (options.accept != null && options.accept!!.trim() != "") {
        result.accept = options.accept!!
    }
    result.multiple = options.multiple == true
    val fallbackMax: Number = if (result.multiple) 9 else 1
    var maxCount: Number = fallbackMax
    if (options.maxCount != null && result.multiple) {
        maxCount = options.maxCount!!
    }
    result.maxCount = if (maxCount <= 0) fallbackMax else maxCount
    // A maxSize of 0 means no limit in withinMaxSize, so a negative value is clamped to 0 rather
    // than rejecting every file.
    result.maxSize = if (options.maxSize != null) options.maxSize!! else 0
    if (result.maxSize < 0) {
        result.maxSize = 0
    }
    if (options.filename != null) {
        result.filename = options.filename!!.trim()
    }
    return result
}
/**
 * Turns a user-supplied filename into a base and an extension. Characters that are illegal in file
 * names become "_", whitespace runs collapse, and the split happens at the last dot.
 * "my:report.v2.DOCX" gives base "my_report.v2" and ext "docx". ".env" and "name." keep the whole
 * text as the base with no extension.
 */
fun splitFilename(name: String): UTSJSONObject {
    var safe = name.trim().replace(UTSRegExp("[\\\\/:*?\"<>|]", "g"), "_")
    safe = safe.replace(UTSRegExp("\\s+", "g"), " ")
    if (safe == "") {
        return _uO(
            "base" to "",
            "ext" to ""
        )
    }
    val parts = safe.split(".")
    if (parts.length <= 1) {
        return _uO(
            "base" to safe,
            "ext" to ""
        )
    }
    val baseParts: UTSArray<String> = UTSArray()
    var ext = ""
    var i: Number = 0
    while (i < parts.length) {
        val part = parts[i]
        // Only the final part becomes the extension; the earlier parts are rejoined with dots so
        // that inner dots survive in the base.
        if (numberEquals(i + 1, parts.length)) {
            ext = part.trim().toLowerCase()
        } else {
            baseParts.push(part)
        }
        i++
    }
    if (ext == "") {
        return _uO(
            "base" to safe,
            "ext" to ""
        )
    }
    val base = baseParts.join(".").trim()
    if (base == "") {
        return _uO(
            "base" to safe,
            "ext" to ""
        )
    }
    return _uO(
        "base" to base,
        "ext" to ext
    )
}
/**
 * Checks one file against the comma-separated accept rule. Tokens are tried in order and the first
 * match wins. A file passes if any token matches its extension, its reported MIME type, or the
 * type guessed from its extension.
 */
fun isAcceptedFile(file: PickedFile, accept: String): Boolean {
    val tokens = parseAcceptTokens(accept)
    if (numberEquals(tokens.length, 0)) {
        return true
    }
    // Prefers the ext stored on the file and parses the name only when that is empty.
    val ext = asLowerText(if (file.ext != "") file.ext else parseExt(file.name))
    val type = asLowerText(file.type)
    val guessedType = guessMimeTypeFromExt(ext)
    var i: Number = 0
    while (i < tokens.length) {
        val token = tokens[i]
        // The index advances before any continue, so the skipping branches below cannot loop
        // forever.
        i++
        if (token == "*/*") {
            return true
        }
        // A ".pdf" token is compared without its dot against the file extension, and matching by
        // type is skipped for dot tokens.
        if (token.startsWith(".")) {
            if (ext == token.substring(1)) {
                return true
            }
            continue
        }
        if (token.endsWith("/*")) {
            val prefix = token.replace("*", "")
            if (type.startsWith(prefix) || guessedType.startsWith(prefix)) {
                return true
            }
            continue
        }
        if (type == token || guessedType == token) {
            return true
        }
        // Last resort: a MIME token such as "image/jpeg" accepts "x.jpeg" even when the file has
        // no type and the guessed type did not match.
        val mappedExts = mimeToExtList(token)
        if (mappedExts.indexOf(ext) >= 0) {
            return true
        }
    }
    return false
}
/**
 * A maxSize of 0 or less disables the check. The size comes from the picker (OpenableColumns.SIZE
 * on Android), and a file whose size is unknown is stored as 0, so it always passes.
 */
fun withinMaxSize(file: PickedFile, maxSize: Number): Boolean {
    if (maxSize <= 0) {
        return true
    }
    return file.size <= maxSize
}
/**
 * Renames picked files when options.filename is set. With filename "photo.PNG" and three files,
 * the results are photo_1.png, photo_2.png and photo_3.png. A single pdf with filename "scan"
 * becomes scan.pdf. An override extension replaces the original one, but the type field is kept as
 * picked.
 */
fun applyFilename(files: UTSArray<PickedFile>, options: NormalizedPickOptions): UTSArray<PickedFile> {
    if (options.filename == "") {
        return files
    }
    val split = splitFilename(options.filename)
    val base = toTextOrEmpty(getObjectField(split, "base"))
    val overrideExt = toTextOrEmpty(getObjectField(split, "ext"))
    if (base == "" && overrideExt == "") {
        return files
    }
    // Index suffixes are added only for a multi-select that actually returned more than one file,
    // so a single result keeps the bare name.
    val needIndex = options.multiple && files.length > 1
    val output: UTSArray<PickedFile> = UTSArray()
    var index: Number = 0
    while (index < files.length) {
        val file = files[index]
        val originalExt = asLowerText(if (file.ext != "") file.ext else parseExt(file.name))
        val targetExt = if (overrideExt != "") overrideExt else originalExt
        var targetBase = if (base != "") base else "file"
        if (needIndex) {
            targetBase = "${targetBase}_${(index + 1).toString(10)}"
        }
        var nextName = targetBase
        if (targetExt != "") {
            nextName = "$nextName.$targetExt"
        }
        // New PickedFile objects are built, so the input array and its entries are left unchanged.
        output.push(
            PickedFile(
                name = nextName,
                size = file.size,
                type = file.type,
                path = file.path,
                url = file.url,
                lastModified = file.lastModified,
                source = file.source,
                ext = targetExt
            )
        )
        index++
    }
    return output
}
fun createFail(errCode: Number, details: Any? = null): ChooseFileFail {
    return createChooseFileFail(errCode, details)
}
/**
 * Only the code and message are printed; details are just flagged as present and never written to
 * the log.
 */
fun logChooseFileFail(tag: String, err: ChooseFileFail) {
    console.log("[$UniErrorSubject] $tag fail => errCode=${err.errCode.toString(10)}, errMsg=${err.errMsg}")
    if (err.details != null) {
        console.log("[$UniErrorSubject] $tag details available")
    }
}
/**
 * Classifies a raw picker error by keywords in errMsg, or in message when errMsg is empty. "user
 * cancel" gives 9011002. "picker busy", "empty selection" and "activity unavailable" contain none
 * of the keywords and give 9011007. Every call site in this file passes a JSON object, which the
 * cast requires.
 */
fun mapPickError(err: Any): ChooseFileFail {
    val raw = (err as UTSJSONObject)
    val rawErrMsg = toTextOrEmpty(getObjectField(raw, "errMsg"))
    val message = toTextOrEmpty(getObjectField(raw, "message"))
    val source = asLowerText(if (rawErrMsg != "") rawErrMsg else message)
    if (source.indexOf("cancel") >= 0 || source.indexOf("abort") >= 0) {
        return createFail(9011002, err)
    }
    if (source.indexOf("permission") >= 0 || source.indexOf("auth") >= 0 || source.indexOf("denied") >= 0) {
        return createFail(9011003, err)
    }
    return createFail(9011007, err)
}
/**
 * Copies the files into a UTSArray<Any> to fit the success signature, and complete receives the
 * same array. Each callback is wrapped on its own, so an exception in success is logged and
 * complete still runs.
 */
fun invokeSuccess(options: PickFilesOptions, files: UTSArray<PickedFile>) {
    val callbackData: UTSArray<Any> = UTSArray()
    var i: Number = 0
    while (i < files.length) {
        callbackData.push(files[i])
        i++
    }
    if (options.success != null) {
        try {
            options.success?.invoke(callbackData)
        } catch (e: Throwable) {
            console.error("[$UniErrorSubject] invoke success callback error =>", e)
        }
    }
    if (options.complete != null) {
        try {
            options.complete?.invoke(callbackData)
        } catch (e: Throwable) {
            console.error("[$UniErrorSubject] invoke complete callback (success) error =>", e)
        }
    }
}
/**
 * Logs first, then calls fail and then complete, each in its own try so that one throwing does not
 * skip the other.
 */
fun invokeFail(options: PickFilesOptions, err: ChooseFileFail) {
    logChooseFileFail("pickFiles", err)
    if (options.fail != null) {
        try {
            options.fail?.invoke(err)
        } catch (e: Throwable) {
            console.error("[$UniErrorSubject] invoke fail callback error =>", e)
        }
    }
    if (options.complete != null) {
        try {
            options.complete?.invoke(err)
        } catch (e: Throwable) {
            console.error("[$UniErrorSubject] invoke complete callback (fail) error =>", e)
        }
    }
}
/**
 * Converts raw picker entries into PickedFile objects and applies the rules in a fixed order:
 * count, then per-file accept and size, then renaming. The first file that breaks a rule fails the
 * whole batch, and no partial success is delivered.
 */
fun handleChooseFileSuccess(options: PickFilesOptions, normalized: NormalizedPickOptions, tempFiles: UTSArray<Any>, sourceTag: String) {
    // The count is checked before any conversion. With maxCount 1 and two URIs returned, fail gets
    // 9011004 with selectedCount 2 and maxCount 1.
    if (tempFiles.length > normalized.maxCount) {
        invokeFail(options, createFail(9011004, _uO(
            "selectedCount" to tempFiles.length,
            "maxCount" to normalized.maxCount
        )))
        return
    }
    val files: UTSArray<PickedFile> = UTSArray()
    var i: Number = 0
    while (i < tempFiles.length) {
        val item = (tempFiles[i] as UTSJSONObject)
        // Each field is read under several key names, so entries from toTempFileFromUri and
        // objects using the alternative names are both understood.
        val rawName = getObjectField(item, "name")
        val rawFileName = if (rawName != null) {
            rawName
        } else {
            getObjectField(item, "fileName")
        }
        var rawPath = getObjectField(item, "path")
        if (rawPath == null) {
            rawPath = getObjectField(item, "tempFilePath")
        }
        val name = toTextOrEmpty(rawFileName)
        val path = toTextOrEmpty(rawPath)
        val ext = parseExt(name)
        val guessedType = guessMimeTypeFromExt(ext)
        val rawType = getObjectField(item, "type")
        // An empty type string counts as missing, so the chain goes type, then mimeType, then the
        // type guessed from the extension.
        val mimeFromItem = if (rawType != null && toTextOrEmpty(rawType) != "") {
            rawType
        } else {
            getObjectField(item, "mimeType")
        }
        val fileType = toTextOrEmpty(if (mimeFromItem != null && toTextOrEmpty(mimeFromItem) != "") {
            mimeFromItem
        } else {
            guessedType
        })
        val rawLastModified = getObjectField(item, "lastModified")
        var rawTime = if (rawLastModified != null) {
            rawLastModified
        } else {
            getObjectField(item, "dateModified")
        }
        if (rawTime == null) {
            rawTime = getObjectField(item, "time")
        }
        // Non-numeric, missing or negative timestamps all end up as 0. The Android path always
        // supplies 0.
        var lastModified = toNumberOrZero(rawTime)
        if (lastModified <= 0) {
            lastModified = 0
        }
        // url mirrors path, so later code that falls back between the two finds the same value.
        files.push(
            PickedFile(
                name = name,
                size = toNumberOrZero(getObjectField(item, "size")),
                type = fileType,
                path = path,
                url = path,
                lastModified = lastModified,
                source = sourceTag,
                ext = ext
            )
        )
        i++
    }
    // Validation runs only after every entry is built, so a rejected file is reported as a full
    // PickedFile in the error details.
    var j: Number = 0
    while (j < files.length) {
        val file = files[j]
        if (!isAcceptedFile(file, normalized.accept)) {
            invokeFail(options, createFail(9011005, file))
            return
        }
        if (!withinMaxSize(file, normalized.maxSize)) {
            invokeFail(options, createFail(9011006, file))
            return
        }
        j++
    }
    // Renaming comes after validation, so the accept and size checks see the original names and
    // extensions.
    val finalFiles = applyFilename(files, normalized)
    invokeSuccess(options, finalFiles)
}
fun handleChooseFileFail(options: PickFilesOptions, err: Any) {
    val chooseFileError = mapPickError(err)
    invokeFail(options, chooseFileError)
}
/**
 * Used by the single-file path when the multi-file success arrives with an empty array. It reports
 * 9011007 with the source tag and an "empty file result" reason.
 */
fun failEmptyPickFileResult(options: PickFileOptions?, sourceTag: String) {
    if (options == null) {
        return
    }
    val err = createFail(9011007, _uO(
        "sourceTag" to sourceTag,
        "reason" to "empty file result"
    ))
    logChooseFileFail("pickFile", err)
    options.fail?.invoke(err)
    options.complete?.invoke(err)
}
/**
 * Sentinel for unusable input. safePickedFiles drops any entry whose path, url and name are all
 * empty.
 */
fun emptyPickedFile(): PickedFile {
    return PickedFile(
        name = "",
        size = 0,
        type = "",
        path = "",
        url = "",
        lastModified = 0,
        source = "",
        ext = ""
    )
}
fun safePickedFile(file: PickedFile?): PickedFile {
    return normalizePickedFileForUpload(file)
}
/**
 * A null list gives an empty array. Each entry is normalized, and identity-less entries are
 * removed, so files.length afterwards counts only uploadable candidates.
 */
fun safePickedFiles(files: UTSArray<PickedFile>?): UTSArray<PickedFile> {
    val safeFiles: UTSArray<PickedFile> = UTSArray()
    if (files == null) {
        return safeFiles
    }
    var i: Number = 0
    while (i < files.length) {
        val safeFile = safePickedFile(files[i])
        if (safeFile.path == "" && safeFile.url == "" && safeFile.name == "") {
            // 空对象跳过
            i++
            continue
        }
        safeFiles.push(safeFile)
        i++
    }
    return safeFiles
}
fun createUploadFail(errCode: Number, details: Any? = null): ChooseFileFail {
    return createChooseFileFail(errCode, details)
}
/**
 * Like toTextOrEmpty for strings, numbers and booleans, but any other value goes through
 * JSON.stringify, with "" when that yields null. executeUploadFile uses it to place a caught
 * exception into the error details.
 */
fun toText(value: Any?): String {
    if (value == null) {
        return ""
    }
    if (UTSAndroid.`typeof`(value) == "string") {
        return value as String
    }
    if (UTSAndroid.`typeof`(value) == "number") {
        return (value as Number).toString(10)
    }
    if (UTSAndroid.`typeof`(value) == "boolean") {
        return if (value as Boolean) {
            "true"
        } else {
            "false"
        }
    }
    return JSON.stringify(value) ?: ""
}
/**
 * Unlike toNumberOrZero there is no boolean branch. So true goes through toText to "true",
 * parseFloat gives NaN, and the result is 0, not 1.
 */
fun toNumber(value: Any?): Number {
    if (value == null) {
        return 0
    }
    if (UTSAndroid.`typeof`(value) == "number") {
        return value as Number
    }
    val text = toText(value).trim()
    if (text == "") {
        return 0
    }
    val number = parseFloat(text)
    if (isNaN(number)) {
        return 0
    }
    return number
}
/**
 * Reads a file field from either a JSON object or a PickedFile instance. Alias keys share storage:
 * fileName reads name, tempFilePath reads path and mimeType reads type, so the alias fallbacks in
 * normalizePickedFileForUpload return the same value as the primary key. Unknown keys give null.
 */
fun getPickedFileField(value: Any?, key: String): Any? {
    if (value == null || key == "") {
        return null
    }
    if (value is UTSJSONObject) {
        when (key) {
            "name" -> {
                return value.getString("name")
            }
            "fileName" -> {
                return value.getString("name")
            }
            "path" -> {
                return value.getString("path")
            }
            "tempFilePath" -> {
                return value.getString("path")
            }
            "url" -> {
                return value.getString("url")
            }
            "type" -> {
                return value.getString("type")
            }
            "mimeType" -> {
                return value.getString("type")
            }
            "size" -> {
                return value.getNumber("size")
            }
            "lastModified" -> {
                return value.getNumber("lastModified")
            }
            "source" -> {
                return value.getString("source")
            }
            "ext" -> {
                return value.getString("ext")
            }
            else -> {
                return null
            }
        }
    }
    // Any other UTS object is read as a PickedFile, and its typed fields are returned directly.
    if (value is UTSObject) {
        val file = value as PickedFile
        when (key) {
            "name" -> {
                return file.name
            }
            "fileName" -> {
                return file.name
            }
            "path" -> {
                return file.path
            }
            "tempFilePath" -> {
                return file.path
            }
            "url" -> {
                return file.url
            }
            "type" -> {
                return file.type
            }
            "mimeType" -> {
                return file.type
            }
            "size" -> {
                return file.size
            }
            "lastModified" -> {
                return file.lastModified
            }
            "source" -> {
                return file.source
            }
            "ext" -> {
                return file.ext
            }
            else -> {
                return null
            }
        }
    }
    return null
}
/**
 * Same result as parseExt: the last dot segment, trimmed and lowercased. "a.tar.GZ" gives "gz",
 * and a name with no dot gives "".
 */
fun parseFileExt(name: String): String {
    val parts: UTSArray<String> = name.split(".")
    if (parts.length <= 1) {
        return ""
    }
    var ext = ""
    var i: Number = 0
    while (i < parts.length) {
        ext = parts[i]
        i++
    }
    return ext.trim().toLowerCase()
}
/**
 * True when any path, url or name lookup returns non-null. For a JSON object that means at least
 * one of those keys holds a string.
 */
fun hasPickedFileIdentity(value: Any?): Boolean {
    if (value == null) {
        return false
    }
    return getPickedFileField(value, "path") != null || getPickedFileField(value, "tempFilePath") != null || getPickedFileField(value, "url") != null || getPickedFileField(value, "name") != null || getPickedFileField(value, "fileName") != null
}
/**
 * Builds a complete PickedFile for uploading. path falls back to url, url falls back to path, and
 * the extension comes from ext or else from the name. A null input or one with no identity yields
 * emptyPickedFile.
 */
fun normalizePickedFileForUpload(file: Any?): PickedFile {
    if (file == null || !hasPickedFileIdentity(file)) {
        return emptyPickedFile()
    }
    val name = getPickedFileField(file, "name")
    val fileName = if (name != null) {
        name
    } else {
        getPickedFileField(file, "fileName")
    }
    var pathValue = getPickedFileField(file, "path")
    if (pathValue == null) {
        pathValue = getPickedFileField(file, "tempFilePath")
    }
    if (pathValue == null) {
        pathValue = getPickedFileField(file, "url")
    }
    val urlValue = getPickedFileField(file, "url")
    val path = toText(pathValue)
    val url = toText(if (urlValue != null) {
        urlValue
    } else {
        pathValue
    })
    val typeValue = getPickedFileField(file, "type")
    val mimeType = if (typeValue != null && toText(typeValue) != "") {
        typeValue
    } else {
        getPickedFileField(file, "mimeType")
    }
    val fileNameText = toText(fileName)
    var ext = toText(getPickedFileField(file, "ext")).trim().toLowerCase()
    if (ext == "") {
        ext = parseFileExt(fileNameText)
    }
    return PickedFile(
        name = fileNameText,
        size = toNumber(getPickedFileField(file, "size")),
        type = toText(mimeType),
        path = path,
        url = if (url != "") {
            url
        } else {
            path
        },
        lastModified = toNumber(getPickedFileField(file, "lastModified")),
        source = toText(getPickedFileField(file, "source")),
        ext = ext
    )
}
/**
 * Shared option cleanup for single and batch uploads. The url is trimmed, a blank or missing name
 * becomes "file", and a missing or non-positive timeout becomes 0. So name "  " with timeout -5
 * gives name "file" and timeout 0.
 */
fun normalizeParts(url: String, name: String?, header: UTSJSONObject?, formData: UTSJSONObject?, timeout: Number?, sequential: Boolean, stopOnFail: Boolean): NormalizedUploadOptions {
    val normalizedUrl = url.trim()
    var normalizedName = if (name != null) {
        name.trim()
    } else {
        ""
    }
    var normalizedTimeout: Number = 0
    if (timeout != null) {
        normalizedTimeout = timeout
    }
    return NormalizedUploadOptions(
        url = normalizedUrl,
        name = if (normalizedName == "") {
            "file"
        } else {
            normalizedName
        },
        header = header,
        formData = formData,
        timeout = if (normalizedTimeout <= 0) {
            0
        } else {
            normalizedTimeout
        },
        sequential = sequential,
        stopOnFail = stopOnFail
    )
}
/**
 * A single upload is always sequential with stopOnFail set; only the batch variant lets callers
 * change these.
 */
fun normalizeUploadFileOptions(options: UploadFileOptions__1): NormalizedUploadOptions {
    return normalizeParts(options.url, options.name, options.header, options.formData, options.timeout, true, true)
}
/**
 * Both flags default to true, and only an explicit false turns them off, so null counts as true.
 */
fun normalizeUploadFilesOptions(options: UploadFilesOptions): NormalizedUploadOptions {
    return normalizeParts(options.url, options.name, options.header, options.formData, options.timeout, options.sequential != false, options.stopOnFail != false)
}
/**
 * Returns null when the upload may start, otherwise a 9011008 failure whose reason names the first
 * problem found. The checks run in order: url, then file, then an effective path.
 */
fun validateUploadFile(file: PickedFile?, normalized: NormalizedUploadOptions): ChooseFileFail? {
    if (normalized.url == "") {
        return createUploadFail(9011008, _uO(
            "reason" to "url is empty"
        ))
    }
    if (file == null) {
        return createUploadFail(9011008, _uO(
            "reason" to "file is empty"
        ))
    }
    val safeFile = safePickedFile(file)
    // A file passes if either path or url is non-empty; which one is used is decided later by
    // resolveUploadFilePath.
    if ((if (safeFile.path != "") {safeFile.path} else {safeFile.url}) == "") {
        return createUploadFail(9011008, _uO(
            "reason" to "file path is empty",
            "file" to safeFile
        ))
    }
    return null
}
/**
 * Without a resolver the path, or else the url, is used as is. A given resolver fully replaces
 * that default, and a null result from it becomes "". On Android the resolver is
 * copyContentUriToCache.
 */
fun resolveUploadFilePath(file: PickedFile, filePathResolver: ((file: PickedFile) -> String)? = null): String {
    var resolved = if (file.path != "") {
        file.path
    } else {
        file.url
    }
    if (filePathResolver != null) {
        resolved = filePathResolver(file) ?: ""
    }
    return resolved
}
/**
 * Pulls a readable "reason" out of JSON-object details, trying string, then number, then boolean.
 * Details of any other kind, such as a PickedFile or a native failure, give "".
 */
fun uploadFailReason(err: ChooseFileFail): String {
    if (err.details == null) {
        return ""
    }
    val details = err.details as? UTSJSONObject ?: return ""
    val reasonText = details.getString("reason")
    if (reasonText != null) {
        return reasonText.trim()
    }
    val reasonNumber = details.getNumber("reason")
    if (reasonNumber != null) {
        return reasonNumber.toString(10).trim()
    }
    val reasonBoolean = details.getBoolean("reason")
    if (reasonBoolean != null) {
        return if (reasonBoolean) {
            "true"
        } else {
            "false"
        }
    }
    return ""
}
/**
 * The log line carries ", reason=..." only when uploadFailReason found one. fail and complete are
 * each guarded, so a throwing fail callback does not skip complete.
 */
fun invokeUploadFail(fail: ((err: ChooseFileFail) -> Unit)?, complete: ((res: Any) -> Unit)?, err: ChooseFileFail) {
    val reason = uploadFailReason(err)
    console.log("[${UniErrorSubject}] 上传失败 => errCode=${err.errCode.toString(10)}, errMsg=${err.errMsg}${if (reason != "") {", reason=$reason"} else {""}}")
    if (fail != null) {
        try {
            fail(err)
        } catch (e: Throwable) {
            console.error("[${UniErrorSubject}] 上传失败回调异常 =>", e)
        }
    }
    if (complete != null) {
        try {
            complete(err)
        } catch (e: Throwable) {
            console.error("[${UniErrorSubject}] 上传完成回调异常 =>", e)
        }
    }
}
fun invokeComplete(complete: ((res: Any) -> Unit)?, res: Any) {
    if (complete != null) {
        try {
            complete(res)
        } catch (e: Throwable) {
            console.error("[${UniErrorSubject}] 上传完成回调异常 =>", e)
        }
    }
}
/**
 * The returned abort() and the optional setter share the task and aborted variables through
 * closures. If abort() runs before the native task exists, setTask aborts the task as soon as it
 * is handed over. abort() always calls onAbort after trying the task abort, and abort exceptions
 * are swallowed.
 */
fun createAbortableControl(onAbort: () -> Unit, setter: NativeTaskSetter? = null): UploadTaskControl {
    var task: Any? = null
    var aborted = false
    if (setter != null) {
        // This replaces whatever setTask the setter was built with; executeUploadFile's
        // placeholder is only ever used through this replacement.
        setter.setTask = { t: Any? ->
            task = t
            if (aborted) {
                try {
                    (task as? UploadTask)?.abort()
                } catch (e: Throwable) {
                }
            }
        }
    }
    val abortFn: () -> Unit = fun() {
        aborted = true
        try {
            (task as? UploadTask)?.abort()
        } catch (e: Throwable) {
        }
        onAbort()
    }
    return UploadTaskControl(
        abort = abortFn
    )
}
/**
 * Copies the native progress fields and adds the file plus index/total. A single upload passes 0
 * and 1.
 */
fun toProgressPayload(file: PickedFile, index: Number, total: Number, event: OnProgressUpdateResult): UploadProgress {
    return UploadProgress(
        file = file,
        index = index,
        total = total,
        progress = event.progress,
        totalBytesSent = event.totalBytesSent,
        totalBytesExpectedToSend = event.totalBytesExpectedToSend
    )
}
/**
 * A local abort flag always gives 9011010. Otherwise a native message containing "abort" or
 * "cancel" also gives 9011010, and everything else gives 9011009. The native failure object
 * becomes the details.
 */
fun mapUploadFail(err: UploadFileFail, aborted: Boolean): ChooseFileFail {
    if (aborted) {
        return createUploadFail(9011010, err)
    }
    val rawErrMsg = toText(err.errMsg)
    console.log("[${UniErrorSubject}] 原生上传失败 => errCode=${err.errCode.toString(10)}, errMsg=${rawErrMsg}")
    val lowerMsg = rawErrMsg.toLowerCase()
    if (lowerMsg.indexOf("abort") >= 0 || lowerMsg.indexOf("cancel") >= 0) {
        return createUploadFail(9011010, err)
    }
    return createUploadFail(9011009, err)
}
/**
 * Empty names or sources are printed as "unknown" so the log line keeps a fixed shape.
 */
fun logUploadStart(normalized: NormalizedUploadOptions, file: PickedFile) {
    val fileName = toText(file.name)
    val source = toText(file.source)
    val safeFileName = if (fileName == "") {"unknown"} else {fileName}
    val safeSource = if (source == "") {"unknown"} else {source}
    console.log("[${UniErrorSubject}] 上传任务开始 => name=${normalized.name}, file=${safeFileName}, source=${safeSource}")
}
/**
 * The response header is not carried over; header is always null here.
 */
fun createSuccessItem(file: PickedFile, index: Number, res: UploadFileSuccess): UploadSuccessItem {
    return UploadSuccessItem(
        file = file,
        index = index,
        statusCode = res.statusCode,
        data = res.data,
        header = null
    )
}
/**
 * Runs one upload. It validates, builds the abort control, resolves the local path (which may copy
 * the file synchronously), starts the native task and arms the timeout. Each early exit still
 * returns a control, so callers can call abort() at any point without null checks.
 */
fun executeUploadFile(options: UploadFileOptions__1, filePathResolver: ((file: PickedFile) -> String)? = null): UploadTaskControl {
    val normalized = normalizeUploadFileOptions(options)
    val invalid = validateUploadFile(options.file, normalized)
    if (invalid != null) {
        invokeUploadFail(options.fail, options.complete, invalid)
        // The invalid case gets a control whose abort does nothing, since no task was started.
        return createAbortableControl(fun() { })
    }
    var aborted = false
    // Its placeholder setTask is overwritten by createAbortableControl, which is what later lets
    // setTask hand the native task to the control.
    val taskSetter = NativeTaskSetter(
        setTask = fun(_: Any?) { }
    )
    // A caller's abort only raises this flag and aborts the task. The outcome is still reported
    // when the native callback arrives, as 9011010 from either handler.
    val control = createAbortableControl(fun() {
        aborted = true
    }, taskSetter)
    val lifecycleGuard = UploadLifecycleGuard()
    val safeFile = safePickedFile(options.file)
    val uploadFilePath = resolveUploadFilePath(safeFile, filePathResolver)
    // Covers both a path that was empty and a resolver that failed, such as a content URI whose
    // copy failed; both give 9011011 with the file as details.
    if (uploadFilePath == "") {
        val pathErr = createUploadFail(9011011, _uO(
            "file" to safeFile
        ))
        invokeUploadFail(options.fail, options.complete, pathErr)
        return control
    }
    logUploadStart(normalized, safeFile)

    fun handleUploadSuccess(res: UploadFileSuccess) {
        if (!lifecycleGuard.finish()) {
            // 已收口后的迟到回调一律忽略
            return
        }
        // A success that arrives after abort is still reported as 9011010, with the raw response
        // as details.
        if (aborted) {
            invokeUploadFail(options.fail, options.complete, createUploadFail(9011010, res))
            return
        }
        val item = createSuccessItem(safeFile, 0, res)
        // Only 2xx counts as success. A 404 response goes to fail as 9011009, with the success
        // item, including statusCode and data, as details.
        if (item.statusCode >= 200 && item.statusCode < 300) {
            if (options.success != null) {
                try {
                    options.success!!.invoke(item)
                } catch (e: Throwable) {
                    console.error("[${UniErrorSubject}] 上传成功回调异常 =>", e)
                }
            }
            invokeComplete(options.complete, item)
            return
        }
        val failRes = createUploadFail(9011009, item)
        invokeUploadFail(options.fail, options.complete, failRes)
    }

    // Guarded the same way as success, so only the first outcome reaches the caller's callbacks.
    fun handleUploadFail(err: UploadFileFail) {
        if (!lifecycleGuard.finish()) {
            return
        }
        invokeUploadFail(options.fail, options.complete, mapUploadFail(err, aborted))
    }

    val nativeOpts = UploadFileOptions(
        url = normalized.url,
        filePath = uploadFilePath,
        name = normalized.name,
        header = normalized.header,
        formData = normalized.formData,
        timeout = normalized.timeout,
        success = ::handleUploadSuccess,
        fail = ::handleUploadFail
    )
    // If creating the task throws, this is 9011009 with the exception text in details; no native
    // callback will follow.
    val task = try {
        uni_uploadFile(nativeOpts)
    } catch (e: Throwable) {
        val failRes = createUploadFail(9011009, _uO(
            "reason" to "upload task create exception",
            "error" to toText(e)
        ))
        invokeUploadFail(options.fail, options.complete, failRes)
        return control
    }
    // Handing the task to the control lets a later abort() reach the native task.
    taskSetter.setTask(task)
    if (task == null) {
        val failRes = createUploadFail(9011009, _uO(
            "reason" to "upload task is null"
        ))
        invokeUploadFail(options.fail, options.complete, failRes)
        return control
    }
    // 回调超时兜底：中止任务并回调失败
    lifecycleGuard.arm(normalized.timeout, fun() {
        // The flag is raised before the abort, so a native handler that still runs reports the
        // outcome as aborted. The timeout report itself uses 9011009 with the timeout value.
        aborted = true
        try {
            task.abort()
        } catch (e: Throwable) {
        }
        val failRes = createUploadFail(9011009, _uO(
            "reason" to "upload callback timeout",
            "timeout" to normalized.timeout
        ))
        invokeUploadFail(options.fail, options.complete, failRes)
    })
    // Progress is wired only when the caller asked for it. Events after the guard has finished are
    // dropped, and registration errors are ignored.
    if (options.progress != null) {
        try {
            task.onProgressUpdate(fun(result: OnProgressUpdateResult) {
                if (lifecycleGuard.finished) {
                    return
                }
                options.progress!!(
                    toProgressPayload(safeFile, 0, 1, result)
                )
            })
        } catch (e: Throwable) {
        }
    }
    return control
}
/**
 * Runs a batch through UploadFilesRunner. Unusable entries are filtered out first, an empty list
 * fails with 9011008, and the shared url plus the first file are validated before anything starts.
 * The returned control's abort delegates to runner.abort().
 */
fun executeUploadFiles(options: UploadFilesOptions, filePathResolver: ((file: PickedFile) -> String)? = null): UploadTaskControl {
    val normalized = normalizeUploadFilesOptions(options)
    val files = safePickedFiles(options.files)
    if (numberEquals(files.length, 0)) {
        val invalid = createUploadFail(9011008, _uO(
            "reason" to "files is empty"
        ))
        invokeUploadFail(options.fail, options.complete, invalid)
        return createAbortableControl(fun() { })
    }
    val invalid = validateUploadFile(files[0], normalized)
    if (invalid != null) {
        invokeUploadFail(options.fail, options.complete, invalid)
        return createAbortableControl(fun() { })
    }
    val runner = UploadFilesRunner(options, normalized, filePathResolver)
    val control = createAbortableControl(fun() {
        runner.abort()
    })
    // The runner starts at index 0.
    runner.uploadNext(0)
    return control
}
/**
 * Request code that lets the shared activity-result hook pick out this module's picker results
 * from those of other callers.
 */
val androidPickerRequestCode: Int = 40921
/**
 * Together with the next flag, this ensures each hook is registered at most once, however often a
 * picker is launched.
 */
var androidPickerActivityResultHookInstalled = false
var androidPickerLifecycleHookInstalled = false
/**
 * The only in-flight pick; while it is set, a new launch fails as "picker busy". It is cleared on
 * result, on activity destroy and when launching throws.
 */
var pendingAndroidPickTask: PendingAndroidPickTask? = null
fun parseAndroidAcceptTokens(accept: String): UTSArray<String> {
    if (accept.trim() == "" || accept.trim() == "*/*") {
        return UTSArray()
    }
    val parts = accept.split(",")
    val normalized: UTSArray<String> = UTSArray()
    var i: Number = 0
    while (i < parts.length) {
        val token = parts[i].trim().toLowerCase()
        if (token != "" && normalized.indexOf(token) < 0) {
            normalized.push(token)
        }
        i++
    }
    return normalized
}
/**
 * Extension-to-MIME lookup for intent filters; an unknown extension gives "".
 */
fun mimeTypeFromExt(ext: String): String {
    val map = _uO(
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "bmp" to "image/bmp",
        "svg" to "image/svg+xml",
        "heic" to "image/heic",
        "mp4" to "video/mp4",
        "mov" to "video/quicktime",
        "avi" to "video/x-msvideo",
        "mkv" to "video/x-matroska",
        "mp3" to "audio/mpeg",
        "wav" to "audio/wav",
        "m4a" to "audio/mp4",
        "pdf" to "application/pdf",
        "ofd" to "application/ofd",
        "zip" to "application/zip",
        "rar" to "application/x-rar-compressed",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "txt" to "text/plain"
    )
    val mapped = map[ext]
    if (mapped != null) {
        return mapped.toString(10)
    }
    return ""
}
fun toAndroidMimeFilters(accept: String): UTSArray<String> {
    val tokens = parseAndroidAcceptTokens(accept)
    val mimes: UTSArray<String> = UTSArray()
    var i: Number = 0
    while (i < tokens.length) {
        var token = tokens[i]
        if (token == "*/*") {
            return UTSArray()
        }
        if (token.indexOf("/") >= 0) {
            if (mimes.indexOf(token) < 0) {
                mimes.push(token)
            }
            i++
            continue
        }
        if (token.startsWith(".")) {
            token = token.substring(1)
        }
        if (token == "") {
            i++
            continue
        }
        val mimeType = mimeTypeFromExt(token)
        if (mimeType != "" && mimes.indexOf(mimeType) < 0) {
            mimes.push(mimeType)
        }
        i++
    }
    return mimes
}
fun applyAcceptToAndroidIntent(intent: Intent, accept: String) {
    val mimes = toAndroidMimeFilters(accept)
    if (numberEquals(mimes.length, 0)) {
        intent.setType("*/*")
        return
    }
    if (numberEquals(mimes.length, 1)) {
        intent.setType(mimes[0])
        return
    }
    intent.setType("*/*")
    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toTypedArray())
}
fun textOrEmpty(value: Any?): String {
    if (value == null) {
        return ""
    }
    return value.toString(10)
}
/**
 * Same coercion as toNumber, but it works on the value's string form, which is how cursor values
 * are read.
 */
fun numberOrZero(value: Any?): Number {
    if (value == null) {
        return 0
    }
    if (UTSAndroid.`typeof`(value) == "number") {
        return value as Number
    }
    val text = value.toString(10).trim()
    if (text == "") {
        return 0
    }
    val number = parseFloat(text)
    if (isNaN(number)) {
        return 0
    }
    return number
}
fun fallbackFilenameFromUri(uri: Uri): String {
    val text = uri.toString()
    val idx = text.lastIndexOf("/")
    if (idx >= 0 && idx < text.length - 1) {
        return text.substring(idx + 1)
    }
    return "file"
}
/**
 * Reads DISPLAY_NAME and SIZE from the first row of the content resolver query. A missing context,
 * a failed query or an unreadable row gives the fallback name and size 0. A negative size is
 * clamped to 0, and the cursor is closed in finally.
 */
fun queryFilenameAndSize(uri: Uri): UTSJSONObject {
    val appContext = UTSAndroid.getAppContext()
    if (appContext == null) {
        return _uO(
            "name" to fallbackFilenameFromUri(uri),
            "size" to 0
        )
    }
    var cursor: Cursor? = null
    try {
        cursor = appContext.contentResolver.query(uri, null, null, null, null)
    } catch (e: Throwable) {
        cursor = null
    }
    if (cursor == null) {
        return _uO(
            "name" to fallbackFilenameFromUri(uri),
            "size" to 0
        )
    }
    var name = ""
    var size: Number = 0
    try {
        if (cursor.moveToFirst()) {
            var nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (nameIdx >= 0) {
                val rawName = cursor.getString(nameIdx)
                name = textOrEmpty(rawName)
            }
            val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (sizeIdx >= 0) {
                var rawSize: Any? = cursor.getLong(sizeIdx)
                size = numberOrZero(rawSize)
                if (size < 0) {
                    size = 0
                }
            }
        }
    } catch (e: Throwable) {
    } finally {
        try {
            cursor.close()
        } catch (e: Throwable) {
        }
    }
    if (name == "") {
        name = fallbackFilenameFromUri(uri)
    }
    return _uO(
        "name" to name,
        "size" to size
    )
}
fun toTempFileFromUri(uri: Uri): UTSJSONObject {
    val uriString = uri.toString()
    val meta = queryFilenameAndSize(uri)
    val appContext = UTSAndroid.getAppContext()
    var mimeType = ""
    if (appContext != null) {
        try {
            val rawMime = appContext.contentResolver.getType(uri)
            mimeType = textOrEmpty(rawMime)
        } catch (e: Throwable) {
            mimeType = ""
        }
    }
    val name = textOrEmpty(meta["name"])
    val size = numberOrZero(meta["size"])
    return _uO(
        "name" to name,
        "fileName" to name,
        "path" to uriString,
        "tempFilePath" to uriString,
        "size" to size,
        "type" to mimeType,
        "mimeType" to mimeType,
        "lastModified" to 0,
        "dateModified" to 0,
        "time" to 0
    )
}
/**
 * Gathers URIs from both data.data and clipData, deduplicated by their string form, since one
 * selection can appear in both places. A null intent gives an empty list.
 */
fun collectUrisFromResult(data: Intent?): UTSArray<Uri> {
    val uris: UTSArray<Uri> = UTSArray()
    if (data == null) {
        return uris
    }
    val seen: UTSArray<String> = UTSArray()
    val dataUri = data.data
    if (dataUri != null) {
        val key = dataUri.toString()
        if (key != "" && seen.indexOf(key) < 0) {
            seen.push(key)
            uris.push(dataUri)
        }
    }
    val clipData = data.clipData
    if (clipData != null) {
        var i: Int = 0
        while (i < clipData.itemCount) {
            val item = clipData.getItemAt(i)
            if (item != null) {
                val itemUri = item.uri
                if (itemUri != null) {
                    val key = itemUri.toString()
                    if (key != "" && seen.indexOf(key) < 0) {
                        seen.push(key)
                        uris.push(itemUri)
                    }
                }
            }
            i += 1
        }
    }
    return uris
}
/**
 * Clears the pending pick when the app activity is destroyed, so a later launch is not refused as
 * busy.
 */
fun installAndroidPickerLifecycleHook() {
    if (androidPickerLifecycleHookInstalled) {
        return
    }
    androidPickerLifecycleHookInstalled = true
    UTSAndroid.onAppActivityDestroy(fun() {
        pendingAndroidPickTask = null
    })
}
/**
 * The pending task is taken and cleared before any callback runs, so a callback that starts a new
 * pick is not refused as busy. A result code other than RESULT_OK maps to 9011002 via "user
 * cancel", and an empty URI list maps to 9011007.
 */
fun installAndroidPickerActivityResultHook() {
    if (androidPickerActivityResultHookInstalled) {
        return
    }
    androidPickerActivityResultHookInstalled = true
    UTSAndroid.onAppActivityResult({ requestCode: Int, resultCode: Int, data: Intent? ->
        if (requestCode != androidPickerRequestCode) {
            return@onAppActivityResult
        }
        val task = pendingAndroidPickTask
        pendingAndroidPickTask = null
        if (task == null) {
            return@onAppActivityResult
        }
        if (resultCode != Activity.RESULT_OK) {
            handleChooseFileFail(task.options, _uO(
                "errMsg" to "user cancel",
                "message" to "user cancel",
                "resultCode" to resultCode
            ))
            return@onAppActivityResult
        }
        val uris = collectUrisFromResult(data)
        if (numberEquals(uris.length, 0)) {
            handleChooseFileFail(task.options, _uO(
                "errMsg" to "empty selection",
                "message" to "empty selection"
            ))
            return@onAppActivityResult
        }
        val tempFiles: UTSArray<Any> = UTSArray()
        var i: Number = 0
        while (i < uris.length) {
            tempFiles.push(toTempFileFromUri(uris[i]))
            i++
        }
        handleChooseFileSuccess(task.options, task.normalized, tempFiles, task.sourceTag)
    })
}
/**
 * The hooks are installed before anything can fail, so any launch that follows them is covered. A
 * missing activity, a busy picker or no document-handling app each fail with 9011007 through
 * mapPickError.
 */
fun launchAndroidPicker(options: PickFilesOptions, sourceTag: String) {
    installAndroidPickerLifecycleHook()
    installAndroidPickerActivityResultHook()
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        handleChooseFileFail(options, _uO(
            "errMsg" to "activity unavailable",
            "message" to "activity unavailable"
        ))
        return
    }
    if (pendingAndroidPickTask != null) {
        handleChooseFileFail(options, _uO(
            "errMsg" to "picker busy",
            "message" to "picker busy"
        ))
        return
    }
    val normalized = normalizeOptions(options)
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    applyAcceptToAndroidIntent(intent, normalized.accept)
    // Multi-select is only a hint to the picker app; handleChooseFileSuccess still enforces
    // maxCount on what comes back.
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, normalized.multiple)
    val resolved = intent.resolveActivity(activity.packageManager)
    if (resolved == null) {
        handleChooseFileFail(options, _uO(
            "errMsg" to "activity unavailable: no document picker",
            "message" to "activity unavailable: no document picker"
        ))
        return
    }
    val chooser = Intent.createChooser(intent, if (normalized.multiple) {
        "选择文件（可多选）"
    } else {
        "选择文件"
    })
    // The pending task is set before startActivityForResult, so the result hook can find it
    // however soon the result arrives; it is cleared again if the launch throws.
    pendingAndroidPickTask = PendingAndroidPickTask(
        options = options,
        normalized = normalized,
        sourceTag = sourceTag
    )
    try {
        activity.startActivityForResult(chooser, androidPickerRequestCode)
    } catch (e: Throwable) {
        pendingAndroidPickTask = null
        val message = e.toString()
        handleChooseFileFail(options, _uO(
            "errMsg" to message,
            "message" to message
        ))
    }
}
fun pickFilesByAndroid(options: PickFilesOptions) {
    launchAndroidPicker(options, "uts-android")
}
/**
 * Reuses the multi-file path with multiple=false and maxCount=1. It then unwraps the first file,
 * so success and complete receive a single PickedFile instead of an array.
 */
fun pickFileByAndroid(options: PickFileOptions) {
    val pickFilesOptions = PickFilesOptions(
        accept = options.accept,
        multiple = false,
        maxCount = 1,
        maxSize = options.maxSize,
        filename = options.filename,
        success = fun(files: UTSArray<Any>) {
            if (numberEquals(files.length, 0)) {
                failEmptyPickFileResult(options, "uts-android")
                return
            }
            // The cast holds because invokeSuccess fills the array only with PickedFile objects.
            val file = files[0] as PickedFile
            if (options.success != null) {
                options.success?.invoke(file)
            }
            if (options.complete != null) {
                options.complete?.invoke(file)
            }
        },
        fail = fun(err: ChooseFileFail) {
            if (options.fail != null) {
                options.fail?.invoke(err)
            }
            if (options.complete != null) {
                options.complete?.invoke(err)
            }
        }
    )
    launchAndroidPicker(pickFilesOptions, "uts-android")
}
/**
 * Replaces characters that are illegal in file names with "_" and uses "upload-file" when the name
 * is empty.
 */
fun safeUploadName(file: PickedFile): String {
    val base = if (file.name != "") {
        file.name
    } else {
        "upload-file"
    }
    return base.replace(UTSRegExp("[\\\\/:*?\"<>|]", "g"), "_")
}
fun copyContentUriToCache(file: PickedFile): String {
    val rawPath = if (file.path != "") {
        file.path
    } else {
        file.url
    }
    if (!rawPath.startsWith("content://")) {
        if (rawPath.startsWith("file://")) {
            return rawPath.substring(7)
        }
        return rawPath
    }
    val context = UTSAndroid.getAppContext()
    if (context == null) {
        return ""
    }
    var inputStream: InputStream? = null
    var outputStream: FileOutputStream? = null
    try {
        val cacheDir = File(context.cacheDir, "$UniErrorSubject-upload")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        // The millisecond prefix keeps two uploads of the same file name from writing to one cache
        // file.
        val target = File(cacheDir, "${Date.now().toString(10)}_${safeUploadName(file)}")
        val uri = Uri.parse(rawPath)
        inputStream = context.contentResolver.openInputStream(uri)
        if (inputStream == null) {
            return ""
        }
        outputStream = FileOutputStream(target)
        val buffer = ByteArray(8192)
        // Copies in 8192-byte chunks until read stops returning a positive count.
        var read = inputStream.read(buffer)
        while (read > 0) {
            outputStream.write(buffer, 0, read)
            read = inputStream.read(buffer)
        }
        outputStream.flush()
        return target.absolutePath
    } catch (e: Throwable) {
        console.log("[${UniErrorSubject}] Android 上传文件路径转换失败")
        return ""
    } finally {
        try {
            inputStream?.close()
        } catch (e: Throwable) {
        }
        try {
            outputStream?.close()
        } catch (e: Throwable) {
        }
    }
}
/**
 * Android single upload: the shared upload flow with content URIs copied into the cache first.
 */
fun uploadFileByAndroid(options: UploadFileOptions__1): UploadTaskControl {
    return executeUploadFile(options, fun(file): String {
        return copyContentUriToCache(file)
    })
}
/**
 * Android batch upload with the same cache-copy resolver, passed on to UploadFilesRunner.
 */
fun uploadFilesByAndroid(options: UploadFilesOptions): UploadTaskControl {
    return executeUploadFiles(options, fun(file): String {
        return copyContentUriToCache(file)
    })
}
/**
 * Public entry points; each one forwards straight to its Android implementation.
 */
fun pickFiles(options: PickFilesOptions) {
    pickFilesByAndroid(options)
}
fun pickFile(options: PickFileOptions) {
    pickFileByAndroid(options)
}
fun uploadFile(options: UploadFileOptions__1): UploadTaskControl {
    return uploadFileByAndroid(options)
}
fun uploadFiles(options: UploadFilesOptions): UploadTaskControl {
    return uploadFilesByAndroid(options)
}
/**
 * Rebuilds typed PickFilesOptions from the JSON-object form. Each callback is wrapped in a closure
 * that calls the JSON callback only if it is set. The upload section is copied field by field when
 * present.
 */
fun pickFilesByAndroidByJs(options: PickFilesOptionsJSONObject) {
    val upload = options.upload
    val optionsObj = PickFilesOptions(
        accept = options.accept,
        multiple = options.multiple,
        maxCount = options.maxCount,
        maxSize = options.maxSize,
        filename = options.filename,
        upload = if (upload != null) { 
            UploadConfig(
                url = upload.url,
                name = upload.name,
                header = upload.header,
                formData = upload.formData,
                timeout = upload.timeout,
                sequential = upload.sequential,
                stopOnFail = upload.stopOnFail,
                progress = fun(progress: UploadProgress){
if (upload.progress != null) {
upload.progress?.invoke(progress)
}
},
                success = fun(result: Any){
if (upload.success != null) {
upload.success?.invoke(result)
}
},
                fail = fun(err: ChooseFileFail){
if (upload.fail != null) {
upload.fail?.invoke(err)
}
},
                complete = fun(res: Any){
if (upload.complete != null) {
upload.complete?.invoke(res)
}
}
            )
        } else null,
        success = fun(files: UTSArray<Any>){
if (options.success != null) {
options.success?.invoke(files)
}
},
        fail = fun(err: ChooseFileFail){
if (options.fail != null) {
options.fail?.invoke(err)
}
},
        complete = fun(res: Any){
if (options.complete != null) {
options.complete?.invoke(res)
}
}
    )
    pickFilesByAndroid(optionsObj)
}
/**
 * Single-file variant of the same conversion, ending in pickFileByAndroid.
 */
fun pickFileByAndroidByJs(options: PickFileOptionsJSONObject) {
    val upload = options.upload
    val optionsObj = PickFileOptions(
        accept = options.accept,
        maxSize = options.maxSize,
        filename = options.filename,
        upload = if (upload != null) { 
            UploadConfig(
                url = upload.url,
                name = upload.name,
                header = upload.header,
                formData = upload.formData,
                timeout = upload.timeout,
                sequential = upload.sequential,
                stopOnFail = upload.stopOnFail,
                progress = fun(progress: UploadProgress){
if (upload.progress != null) {
upload.progress?.invoke(progress)
}
},
                success = fun(result: Any){
if (upload.success != null) {
upload.success?.invoke(result)
}
},
                fail = fun(err: ChooseFileFail){
if (upload.fail != null) {
upload.fail?.invoke(err)
}
},
                complete = fun(res: Any){
if (upload.complete != null) {
upload.complete?.invoke(res)
}
}
            )
        } else null,
        success = fun(file: PickedFile){
if (options.success != null) {
options.success?.invoke(file)
}
},
        fail = fun(err: ChooseFileFail){
if (options.fail != null) {
options.fail?.invoke(err)
}
},
        complete = fun(res: Any){
if (options.complete != null) {
options.complete?.invoke(res)
}
}
    )
    pickFileByAndroid(optionsObj)
}
/**
 * Wraps the JSON-object upload options in typed ones, with null-checked callback forwarding,
 * before running the Android upload.
 */
fun uploadFileByAndroidByJs(options: UploadFileOptions__1JSONObject): UploadTaskControl {
    val optionsObj = UploadFileOptions__1(
        file = options.file,
        url = options.url,
        name = options.name,
        header = options.header,
        formData = options.formData,
        timeout = options.timeout,
        success = fun(item: UploadSuccessItem){
if (options.success != null) {
options.success?.invoke(item)
}
},
        fail = fun(err: ChooseFileFail){
if (options.fail != null) {
options.fail?.invoke(err)
}
},
        complete = fun(res: Any){
if (options.complete != null) {
options.complete?.invoke(res)
}
},
        progress = fun(progress: UploadProgress){
if (options.progress != null) {
options.progress?.invoke(progress)
}
}
    )
    return uploadFileByAndroid(optionsObj)
}
/**
 * Batch counterpart. files and filesPayloadJson are passed through unchanged.
 */
fun uploadFilesByAndroidByJs(options: UploadFilesOptionsJSONObject): UploadTaskControl {
    val optionsObj = UploadFilesOptions(
        files = options.files,
        filesPayloadJson = options.filesPayloadJson,
        url = options.url,
        name = options.name,
        header = options.header,
        formData = options.formData,
        timeout = options.timeout,
        sequential = options.sequential,
        stopOnFail = options.stopOnFail,
        success = fun(result: UploadFilesResult){
if (options.success != null) {
options.success?.invoke(result)
}
},
        fail = fun(err: ChooseFileFail){
if (options.fail != null) {
options.fail?.invoke(err)
}
},
        complete = fun(res: Any){
if (options.complete != null) {
options.complete?.invoke(res)
}
},
        progress = fun(progress: UploadProgress){
if (options.progress != null) {
options.progress?.invoke(progress)
}
}
    )
    return uploadFilesByAndroid(optionsObj)
}
/**
 * Same conversion as pickFilesByAndroidByJs, but it goes through the public pickFiles entry point.
 */
fun pickFilesByJs(options: PickFilesOptionsJSONObject) {
    val upload = options.upload
    val optionsObj = PickFilesOptions(
        accept = options.accept,
        multiple = options.multiple,
        maxCount = options.maxCount,
        maxSize = options.maxSize,
        filename = options.filename,
        upload = if (upload != null) { 
            UploadConfig(
                url = upload.url,
                name = upload.name,
                header = upload.header,
                formData = upload.formData,
                timeout = upload.timeout,
                sequential = upload.sequential,
                stopOnFail = upload.stopOnFail,
                progress = fun(progress: UploadProgress){
if (upload.progress != null) {
upload.progress?.invoke(progress)
}
},
                success = fun(result: Any){
if (upload.success != null) {
upload.success?.invoke(result)
}
},
                fail = fun(err: ChooseFileFail){
if (upload.fail != null) {
upload.fail?.invoke(err)
}
},
                complete = fun(res: Any){
if (upload.complete != null) {
upload.complete?.invoke(res)
}
}
            )
        } else null,
        success = fun(files: UTSArray<Any>){
if (options.success != null) {
options.success?.invoke(files)
}
},
        fail = fun(err: ChooseFileFail){
if (options.fail != null) {
options.fail?.invoke(err)
}
},
        complete = fun(res: Any){
if (options.complete != null) {
options.complete?.invoke(res)
}
}
    )
    pickFiles(optionsObj)
}
/**
 * Same conversion as pickFileByAndroidByJs, routed through pickFile.
 */
fun pickFileByJs(options: PickFileOptionsJSONObject) {
    val upload = options.upload
    val optionsObj = PickFileOptions(
        accept = options.accept,
        maxSize = options.maxSize,
        filename = options.filename,
        upload = if (upload != null) { 
            UploadConfig(
                url = upload.url,
                name = upload.name,
                header = upload.header,
                formData = upload.formData,
                timeout = upload.timeout,
                sequential = upload.sequential,
                stopOnFail = upload.stopOnFail,
                progress = fun(progress: UploadProgress){
if (upload.progress != null) {
upload.progress?.invoke(progress)
}
},
                success = fun(result: Any){
if (upload.success != null) {
upload.success?.invoke(result)
}
},
                fail = fun(err: ChooseFileFail){
if (upload.fail != null) {
upload.fail?.invoke(err)
}
},
                complete = fun(res: Any){
if (upload.complete != null) {
upload.complete?.invoke(res)
}
}
            )
        } else null,
        success = fun(file: PickedFile){
if (options.success != null) {
options.success?.invoke(file)
}
},
        fail = fun(err: ChooseFileFail){
if (options.fail != null) {
options.fail?.invoke(err)
}
},
        complete = fun(res: Any){
if (options.complete != null) {
options.complete?.invoke(res)
}
}
    )
    pickFile(optionsObj)
}
/**
 * Same as uploadFileByAndroidByJs but entered through uploadFile.
 */
fun uploadFileByJs(options: UploadFileOptions__1JSONObject): UploadTaskControl {
    val optionsObj = UploadFileOptions__1(
        file = options.file,
        url = options.url,
        name = options.name,
        header = options.header,
        formData = options.formData,
        timeout = options.timeout,
        success = fun(item: UploadSuccessItem){
if (options.success != null) {
options.success?.invoke(item)
}
},
        fail = fun(err: ChooseFileFail){
if (options.fail != null) {
options.fail?.invoke(err)
}
},
        complete = fun(res: Any){
if (options.complete != null) {
options.complete?.invoke(res)
}
},
        progress = fun(progress: UploadProgress){
if (options.progress != null) {
options.progress?.invoke(progress)
}
}
    )
    return uploadFile(optionsObj)
}
/**
 * Same as uploadFilesByAndroidByJs but entered through uploadFiles.
 */
fun uploadFilesByJs(options: UploadFilesOptionsJSONObject): UploadTaskControl {
    val optionsObj = UploadFilesOptions(
        files = options.files,
        filesPayloadJson = options.filesPayloadJson,
        url = options.url,
        name = options.name,
        header = options.header,
        formData = options.formData,
        timeout = options.timeout,
        sequential = options.sequential,
        stopOnFail = options.stopOnFail,
        success = fun(result: UploadFilesResult){
if (options.success != null) {
options.success?.invoke(result)
}
},
        fail = fun(err: ChooseFileFail){
if (options.fail != null) {
options.fail?.invoke(err)
}
},
        complete = fun(res: Any){
if (options.complete != null) {
options.complete?.invoke(res)
}
},
        progress = fun(progress: UploadProgress){
if (options.progress != null) {
options.progress?.invoke(progress)
}
}
    )
    return uploadFiles(optionsObj)
}
