/*
 * Exposes floating-window and screenshot-upload operations. Each ...ByJs function turns
 * JSON-backed options and a UTSCallback into the typed options and Kotlin lambda that the matching
 * plain function takes. The plain functions validate options, get the current activity from
 * UTSAndroid, call Hybrid, and report through invokeSuccess or invokeFail. Those wrap data as code
 * 0, or as code -1 with an error object built from a numeric code. The screenshot permission flow
 * shares one module-level handler slot. It is registered for activity results before the request
 * starts, and removed when the matching result arrives or the request throws.
 */
package uts.sdk.modules.tswFloatingUts

import android.content.Intent

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console

// 该标识符为模块名称，用于唯一标识这个模块
val UniErrorSubject: String = "tsw-floating-uts"

/**
 * Holds the activity-result listener registered by requestScreenshotPermission while a request is
 * pending, so that a later call, the listener itself, or a failed request can unregister it; null
 * means none is registered.
 */
var screenshotPermissionActivityHandler: ((Int, Int, Intent?) -> Unit)? = null

/**
 * Gives the message for each error code; the functions below pass codes from this set to
 * invokeFail and buildFailResult.
 */
val TswFloatingUtsErrors = Map<Number, String>(
    _uA(
        _uA(9015001, "悬浮窗参数无效"),
        _uA(9015002, "不支持的悬浮窗内容类型"),
        _uA(9015003, "当前页面上下文不可用"),
        _uA(9015004, "系统悬浮窗权限未授予"),
        _uA(9015005, "目标悬浮窗实例不存在"),
        _uA(9015006, "悬浮窗操作执行失败"),
        _uA(9015007, "截图权限未授予"),
        _uA(9015008, "截图上传配置无效"),
        _uA(9015009, "截图上传失败"),
        _uA(9015010, "截图结果暂不可用"),
        _uA(9015011, "截图功能未启用"),
    )
)

/**
 * Fallback geometry used when options leave a field null: getWidth, getHeight, getX and getY
 * substitute these, and getValidateErrorCode checks the substituted width and height.
 */
val DEFAULT_WIDTH: Number = 200
val DEFAULT_HEIGHT: Number = 100
val DEFAULT_X: Number = 100
val DEFAULT_Y: Number = 200
/**
 * Request code passed to Hybrid.requestScreenshotPermission; the result listener ignores activity
 * results carrying any other code.
 */
val SCREENSHOT_PERMISSION_REQUEST_CODE = 19131

/**
 * Success envelope: code 0 with the caller's data object as given.
 */
fun buildSuccessResult(data: UTSJSONObject): TswFloatingUtsResult {
	return TswFloatingUtsResult(
		code = 0,
		data = data
	)
}

fun buildFailResult(
	errCode: Number,
	detail: String? = null
): TswFloatingUtsResult {
	// The subject, code and message stored in the failure data are read from
	// TswFloatingUtsFailImpl built for this code.
	val failImpl = TswFloatingUtsFailImpl(errCode);
	val errorData = _uO(
		"errSubject" to failImpl.errSubject,
		"errCode" to failImpl.errCode,
		"message" to failImpl.errMsg
	)
	// A null or empty detail is not stored, so detail "" leaves errorData with only its three
	// fields, while exception text passed by callers is added as a fourth.
	if (detail != null && detail.length > 0) {
		errorData.set("detail", detail)
	}
	return TswFloatingUtsResult(
		code = -1,
		data = errorData
	)
}

fun invokeSuccess(
	callback: ((TswFloatingUtsResult) -> Unit)? = null,
	data: UTSJSONObject
) {
	// A null callback makes this a no-op, so functions called without a callback still perform
	// their side effects but report nothing.
	if (callback != null) {
		callback(buildSuccessResult(data = data))
	}
}

fun invokeFail(
	callback: ((TswFloatingUtsResult) -> Unit)? = null,
	errCode: Number,
	detail: String? = null
) {
	if (callback != null) {
		callback(buildFailResult(errCode = errCode, detail = detail))
	}
}

/**
 * Only these three exact lower-case names pass; anything else, including other casing such as
 * "Text", makes validation return 9015002.
 */
fun isSupportedContentType(contentType: String): Boolean {
	return when (contentType) {
		"text", "image", "video" -> true
		else -> false
	}
}

/**
 * Returns the first failing error code, or null when the options are usable. The content type is
 * checked before content data, so an unsupported type with missing data reports 9015002, not
 * 9015001.
 */
fun getValidateErrorCode(options: FloatingWindowOptions): Number? {
	if (!isSupportedContentType(options.contentType)) {
		return 9015002
	}

	if (options.contentData == null) {
		return 9015001
	}

	// Null sizes take the defaults before the check, so only an explicit zero or negative size
	// fails; width null and height 0 become 200 and 0 and return 9015001.
	val width = options.width ?: DEFAULT_WIDTH
	val height = options.height ?: DEFAULT_HEIGHT
	if (width <= 0 || height <= 0) {
		return 9015001
	}

	// The non-null assertion cannot throw here because a null contentData has already returned
	// 9015001.
	val contentData = options.contentData!!
	if (options.contentType == "text" && (contentData.text ?: "").length == 0) {
		return 9015001
	}
	// An image needs a non-empty imageUrl or a positive resourceId; imageUrl empty with resourceId
	// null (read as 0) fails, while resourceId 5 alone passes.
	if (options.contentType == "image"
		&& (contentData.imageUrl ?: "").length == 0
		&& (contentData.resourceId ?: 0) <= 0
	) {
		return 9015001
	}
	if (options.contentType == "video" && (contentData.videoUrl ?: "").length == 0) {
		return 9015001
	}

	return null
}

fun getWidth(options: FloatingWindowOptions): Number {
	return options.width ?: DEFAULT_WIDTH
}

fun getHeight(options: FloatingWindowOptions): Number {
	return options.height ?: DEFAULT_HEIGHT
}

fun getX(options: FloatingWindowOptions): Number {
	return options.x ?: DEFAULT_X
}

fun getY(options: FloatingWindowOptions): Number {
	return options.y ?: DEFAULT_Y
}

fun getDraggable(options: FloatingWindowOptions): Boolean {
	return options.draggable ?: true
}

/**
 * Falls back to "file" only when fileField is null; an explicit empty string is kept and then
 * rejected by getScreenshotUploadValidateCode.
 */
fun getScreenshotFileField(options: ScreenshotUploadOptions): String {
	return options.fileField ?: "file"
}

fun getScreenshotBookId(options: ScreenshotUploadOptions): Number? {
	return options.bookId
}

/**
 * Null and empty are treated alike, so an empty notification title or subtitle falls back to the
 * built-in text.
 */
fun getOptionalScreenshotText(value: String?, fallback: String): String {
	if (value == null || value.length == 0) {
		return fallback
	}
	return value
}

fun getScreenshotNotificationTitle(options: ScreenshotUploadOptions): String {
	return getOptionalScreenshotText(options.notificationTitle, "截图悬浮窗运行中")
}

fun getScreenshotNotificationSubtitle(options: ScreenshotUploadOptions): String {
	return getOptionalScreenshotText(
		options.notificationSubtitle,
		"正在后台保持截图悬浮窗服务"
	)
}

/**
 * Returns 9015008 when the upload URL, the authorization or the effective file field is empty,
 * otherwise null; nothing beyond length is checked.
 */
fun getScreenshotUploadValidateCode(options: ScreenshotUploadOptions): Number? {
	if (options.uploadUrl.length == 0 || options.authorization.length == 0) {
		return 9015008
	}
	if (getScreenshotFileField(options).length == 0) {
		return 9015008
	}
	return null
}

// 同步方法
fun myTest(callback: (TswFloatingUtsResult) -> Unit) {
	invokeSuccess(
		callback = callback,
		data = _uO(
			"name" to Hybrid.sayHi()
		)
	)
}

// 同步方法
fun myTestSync(): TswFloatingUtsResult {
	return buildSuccessResult(
		data = _uO(
			"name" to Hybrid.sayHi()
		)
	)
}

/**
 * Returns false without asking Hybrid when no activity is available, so false can mean either no
 * permission or no context.
 */
fun checkPermission(): Boolean {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return false
	}
	return Hybrid.checkPermission(activity)
}

/**
 * Failures are only logged and nothing is returned, so callers learn the outcome by calling
 * checkPermission afterwards.
 */
fun requestPermission() {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		console.error("requestPermission failed: uni activity is null")
		return
	}
	try {
		Hybrid.requestPermission(activity)
	} catch (e: Throwable) {
		console.error("requestPermission failed: $e")
	}
}

fun checkScreenshotPermission(): Boolean {
	return Hybrid.hasScreenshotPermission()
}

fun consumeFloatingWindowLaunch(): Boolean {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return false
	}
	// Hands Hybrid the activity's current intent; the result is whatever Hybrid reports, or false
	// when there is no activity.
	return Hybrid.handleFloatingWindowLaunch(activity, activity.getIntent())
}

fun continuePendingScreenshotCapture(callback: ((TswFloatingUtsResult) -> Unit)?) {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		invokeFail(callback = callback, errCode = 9015003)
		return
	}
	// Fails with 9015003 when there is no activity and with 9015005 when Hybrid reports there was
	// nothing to continue.
	val continued = Hybrid.continuePendingScreenshotCapture(activity)
	if (!continued) {
		invokeFail(
			callback = callback,
			errCode = 9015005,
			detail = "没有待执行的截图请求"
		)
		return
	}
	invokeSuccess(
		callback = callback,
		data = _uO(
			"message" to "待处理截图请求已继续执行"
		)
	)
}

fun clearPendingScreenshotCapture() {
	Hybrid.clearPendingScreenshotPermissionRequest()
}

fun requestScreenshotPermission(callback: ((TswFloatingUtsResult) -> Unit)?) {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		invokeFail(callback = callback, errCode = 9015003)
		return
	}

	// Unregisters a listener left by an earlier call so only one is registered at a time; the
	// earlier call's callback then never fires.
	if (screenshotPermissionActivityHandler != null) {
		val preHandler = screenshotPermissionActivityHandler;
		if (preHandler != null) {
			UTSAndroid.offAppActivityResult(preHandler)
		}
		screenshotPermissionActivityHandler = null
	}

	// Results with other request codes are ignored and the listener stays registered; a matching
	// code unregisters it before the result is processed, so it reports at most once.
	val resultHandler: (Int, Int, Intent?) -> Unit = { requestCode, resultCode, data ->
		if (requestCode != SCREENSHOT_PERMISSION_REQUEST_CODE) {
			// 不是我的关注的
		} else {
			if (screenshotPermissionActivityHandler != null) {
				val preHandler = screenshotPermissionActivityHandler;
				if (preHandler != null) {
					UTSAndroid.offAppActivityResult(preHandler)
				}
				screenshotPermissionActivityHandler = null
			}
			// When Hybrid does not accept the result, the pending capture request is cleared
			// before 9015007 is reported.
			val handled = Hybrid.handleScreenshotPermissionResult(resultCode, data)
			if (handled) {
				invokeSuccess(
					callback = callback,
					data = _uO(
						"message" to "截图授权成功"
					)
				)
			} else {
				Hybrid.clearPendingScreenshotPermissionRequest()
				invokeFail(callback = callback, errCode = 9015007)
			}
		}
	}

	// Stored before registering so both the listener and the failure path below can find and
	// remove it; registration happens before the request starts so the result is observed.
	screenshotPermissionActivityHandler = resultHandler
	UTSAndroid.onAppActivityResult(resultHandler)

	// If starting the request throws, the listener is removed again so none is left waiting for
	// that request, and the error text is sent as the detail of 9015006.
	try {
		Hybrid.requestScreenshotPermission(activity, SCREENSHOT_PERMISSION_REQUEST_CODE)
	} catch (e: Throwable) {
		if (screenshotPermissionActivityHandler != null) {
			val preHandler = screenshotPermissionActivityHandler;
			if (preHandler != null) {
				UTSAndroid.offAppActivityResult(preHandler)
			}
			screenshotPermissionActivityHandler = null
		}
		invokeFail(
			callback = callback,
			errCode = 9015006,
			detail = "$e"
		)
	}
}

fun configureScreenshotUpload(
	options: ScreenshotUploadOptions,
	callback: ((TswFloatingUtsResult) -> Unit)?
) {
	// Validation failures return 9015008 before Hybrid is touched; any exception from Hybrid is
	// also reported as 9015008 with its text.
	val validateCode = getScreenshotUploadValidateCode(options)
	if (validateCode != null) {
		invokeFail(callback = callback, errCode = validateCode)
		return
	}

	try {
		// bookId is converted with toInt, so a fractional id is truncated, for example 12.7
		// becomes 12; null stays null.
		val bookId = getScreenshotBookId(options)
		Hybrid.configureScreenshotUpload(
			options.uploadUrl,
			options.authorization,
			getScreenshotFileField(options),
			if (bookId != null) bookId.toInt() else null,
			getScreenshotNotificationTitle(options),
			getScreenshotNotificationSubtitle(options)
		)
		invokeSuccess(
			callback = callback,
			data = _uO(
				"message" to "截图上传配置成功"
			)
		)
	} catch (e: Throwable) {
		invokeFail(
			callback = callback,
			errCode = 9015008,
			detail = "$e"
		)
	}
}

fun enableFloatingWindowScreenshotUpload(callback: ((TswFloatingUtsResult) -> Unit)?) {
	// Refuses with 9015008 until Hybrid reports an upload configuration, so
	// configureScreenshotUpload must succeed first.
	if (!Hybrid.hasScreenshotUploadConfig()) {
		invokeFail(callback = callback, errCode = 9015008)
		return
	}
	Hybrid.enableFloatingWindowScreenshotUpload()
	invokeSuccess(
		callback = callback,
		data = _uO(
			"message" to "系统悬浮窗截图上传已启用"
		)
	)
}

fun disableFloatingWindowScreenshotUpload(callback: ((TswFloatingUtsResult) -> Unit)?) {
	Hybrid.disableFloatingWindowScreenshotUpload()
	invokeSuccess(
		callback = callback,
		data = _uO(
			"message" to "系统悬浮窗截图上传已关闭"
		)
	)
}

fun getLastScreenshotUploadResult(): TswFloatingUtsResult {
	val result = Hybrid.getLastScreenshotUploadResult()
	// Succeeds only when the available entry is exactly true, returning the whole object as data;
	// any other value yields 9015010 with no detail.
	if (result["available"] == true) {
		return buildSuccessResult(data = result)
	}
	return buildFailResult(
		errCode = 9015010
	)
}

fun clearLastScreenshotUploadResult() {
	Hybrid.clearLastScreenshotUploadResult()
}

fun showFloatingWindow(
	options: FloatingWindowOptions,
	callback: ((TswFloatingUtsResult) -> Unit)?
) {
	// Order is validation, then an activity, then the overlay permission; every size and position
	// is truncated to Int before it reaches Hybrid.
	val validateCode = getValidateErrorCode(options)
	if (validateCode != null) {
		invokeFail(callback = callback, errCode = validateCode)
		return
	}

	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		invokeFail(callback = callback, errCode = 9015003)
		return
	}

	try {
		// A missing permission starts the system request but still fails this call with 9015004,
		// so the caller must call again once it is granted.
		if (!Hybrid.checkPermission(activity)) {
			Hybrid.requestPermission(activity)
			invokeFail(callback = callback, errCode = 9015004)
			return
		}
		Hybrid.showFloatingWindow(
			activity,
			getWidth(options).toInt(),
			getHeight(options).toInt(),
			getX(options).toInt(),
			getY(options).toInt(),
			getDraggable(options),
			options.contentType,
			options.contentData
		)
		invokeSuccess(
			callback = callback,
			data = _uO(
				"message" to "系统悬浮窗显示请求已提交"
			)
		)
	} catch (e: Throwable) {
		invokeFail(
			callback = callback,
			errCode = 9015006,
			detail = "$e"
		)
	}
}

fun updateFloatingWindow(
	options: FloatingWindowOptions,
	callback: ((TswFloatingUtsResult) -> Unit)?
) {
	// Same checks as showFloatingWindow, except a missing permission fails with 9015004 without
	// requesting it; success data also carries rebuild true.
	val validateCode = getValidateErrorCode(options)
	if (validateCode != null) {
		invokeFail(callback = callback, errCode = validateCode)
		return
	}

	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		invokeFail(callback = callback, errCode = 9015003)
		return
	}

	try {
		if (!Hybrid.checkPermission(activity)) {
			invokeFail(callback = callback, errCode = 9015004)
			return
		}
		Hybrid.updateFloatingWindow(
			activity,
			getWidth(options).toInt(),
			getHeight(options).toInt(),
			getX(options).toInt(),
			getY(options).toInt(),
			getDraggable(options),
			options.contentType,
			options.contentData
		)
		invokeSuccess(
			callback = callback,
			data = _uO(
				"message" to "系统悬浮窗更新请求已提交",
				"rebuild" to true
			)
		)
	} catch (e: Throwable) {
		invokeFail(
			callback = callback,
			errCode = 9015006,
			detail = "$e"
		)
	}
}

fun hideFloatingWindow(callback: ((TswFloatingUtsResult) -> Unit)?) {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		invokeFail(callback = callback, errCode = 9015003)
		return
	}
	// Success only means Hybrid returned without throwing, which is why the message says the
	// request was submitted.
	try {
		Hybrid.hideFloatingWindow(activity)
		invokeSuccess(
			callback = callback,
			data = _uO(
				"message" to "系统悬浮窗隐藏请求已提交"
			)
		)
	} catch (e: Throwable) {
		invokeFail(
			callback = callback,
			errCode = 9015006,
			detail = "$e"
		)
	}
}

fun isFloatingWindowShowing(): Boolean {
	return Hybrid.isFloatingWindowShowing()
}

fun showInAppFloatingWindow(
	options: FloatingWindowOptions,
	callback: ((TswFloatingUtsResult) -> Unit)?
) {
	// Unlike the system window path, no overlay permission is checked; only valid options and an
	// activity are required.
	val validateCode = getValidateErrorCode(options)
	if (validateCode != null) {
		invokeFail(callback = callback, errCode = validateCode)
		return
	}

	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		invokeFail(callback = callback, errCode = 9015003)
		return
	}

	try {
		Hybrid.showInAppFloatingWindow(
			activity,
			getWidth(options).toInt(),
			getHeight(options).toInt(),
			getX(options).toInt(),
			getY(options).toInt(),
			getDraggable(options),
			options.contentType,
			options.contentData
		)
		invokeSuccess(
			callback = callback,
			data = _uO(
				"message" to "应用内悬浮窗显示成功"
			)
		)
	} catch (e: Throwable) {
		invokeFail(
			callback = callback,
			errCode = 9015006,
			detail = "$e"
		)
	}
}

fun simulateInAppFloatingWindowDrag(
	x: Number,
	y: Number,
	callback: ((TswFloatingUtsResult) -> Unit)?
) {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		invokeFail(callback = callback, errCode = 9015003)
		return
	}
	try {
		// Coordinates are truncated to Int for Hybrid, but the success data echoes the original
		// Number values; false from Hybrid is reported as 9015005.
		val success = Hybrid.simulateInAppFloatingWindowDrag(
			activity,
			x.toInt(),
			y.toInt()
		)
		if (!success) {
			invokeFail(callback = callback, errCode = 9015005)
			return
		}
		invokeSuccess(
			callback = callback,
			data = _uO(
				"message" to "应用内悬浮窗位置更新成功",
				"x" to x,
				"y" to y
			)
		)
	} catch (e: Throwable) {
		invokeFail(
			callback = callback,
			errCode = 9015006,
			detail = "$e"
		)
	}
}

fun hideInAppFloatingWindow(callback: ((TswFloatingUtsResult) -> Unit)?) {
	// Needs no activity; any exception is reported as 9015006.
	try {
		Hybrid.hideInAppFloatingWindow()
		invokeSuccess(
			callback = callback,
			data = _uO(
				"message" to "应用内悬浮窗已隐藏"
			)
		)
	} catch (e: Throwable) {
		invokeFail(
			callback = callback,
			errCode = 9015006,
			detail = "$e"
		)
	}
}

fun setFloatingWindowClickListener(callback: (TswFloatingUtsResult) -> Unit) {
	try {
		console.warn("setFloatingWindowClickListener is temporarily disabled")
	} catch (e: Throwable) {
		console.error("setFloatingWindowClickListener failed: $e")
	}
}

fun setInAppFloatingWindowClickListener(callback: (TswFloatingUtsResult) -> Unit) {
	try {
		// Hybrid returns whether the listener was bound immediately; false is only logged, and
		// each click reaches the callback as a success result with event click and scope in-app.
		val bound = Hybrid.setInAppFloatingWindowClickListener {
			callback(
				buildSuccessResult(
					data = _uO(
						"message" to "应用内悬浮窗被点击",
						"event" to "click",
						"scope" to "in-app"
					)
				)
			)
		}
		if (!bound) {
			console.log("in-app floating window listener saved and will bind after window creation")
		}
	} catch (e: Throwable) {
		console.error("setInAppFloatingWindowClickListener failed: $e")
	}
}

fun setInAppFloatingWindowDragEndListener(callback: (TswFloatingUtsResult) -> Unit) {
	try {
		// The positions Hybrid supplies at drag end are passed through unchanged as x and y in the
		// success data; an unbound result is only logged, as with the click listener.
		val bound = Hybrid.setInAppFloatingWindowDragEndListener { x, y ->
			callback(
				buildSuccessResult(
					data = _uO(
						"message" to "应用内悬浮窗拖动结束",
						"event" to "dragend",
						"scope" to "in-app",
						"x" to x,
						"y" to y
					)
				)
			)
		}
		if (!bound) {
			console.log("in-app floating window drag listener saved and will bind after window creation")
		}
	} catch (e: Throwable) {
		console.error("setInAppFloatingWindowDragEndListener failed: $e")
	}
}

/**
 * The ByJs wrappers adapt a UTSCallback to the Kotlin lambda type; where the callback is nullable,
 * null becomes a null lambda, so the result is not reported.
 */
fun myTestByJs(callback: UTSCallback) {
	return myTest(fun(result: TswFloatingUtsResult) {
			callback.invoke(result)
		})
}

// 同步方法
fun myTestSyncByJs(): TswFloatingUtsResult {
	return myTestSync()
}

fun checkPermissionByJs(): Boolean {
	return checkPermission()
}

fun requestPermissionByJs() {
	requestPermission()
}

fun checkScreenshotPermissionByJs(): Boolean {
	return checkScreenshotPermission()
}

fun consumeFloatingWindowLaunchByJs(): Boolean {
	return consumeFloatingWindowLaunch()
}

fun continuePendingScreenshotCaptureByJs(callback: UTSCallback?) {
	return continuePendingScreenshotCapture(if (callback == null) null else fun(result: TswFloatingUtsResult) {
			callback.invoke(result)
		})
}

fun clearPendingScreenshotCaptureByJs() {
	clearPendingScreenshotCapture()
}

fun requestScreenshotPermissionByJs(callback: UTSCallback?) {
	return requestScreenshotPermission(if (callback == null) null else fun(result: TswFloatingUtsResult) {
			callback.invoke(result)
		})
}

fun configureScreenshotUploadByJs(options: ScreenshotUploadOptionsJSONObject, callback: UTSCallback?) {
	// Copies each JSON-backed field into a typed ScreenshotUploadOptions; defaults are applied
	// later by the getters, not here.
	return configureScreenshotUpload(ScreenshotUploadOptions(
			uploadUrl = options.uploadUrl,
			authorization = options.authorization,
			fileField = options.fileField,
			bookId = options.bookId,
			notificationTitle = options.notificationTitle,
			notificationSubtitle = options.notificationSubtitle
		), if (callback == null) null else fun(result: TswFloatingUtsResult) {
			callback.invoke(result)
		})
}

fun enableFloatingWindowScreenshotUploadByJs(callback: UTSCallback?) {
	return enableFloatingWindowScreenshotUpload(if (callback == null) null else fun(result: TswFloatingUtsResult) {
			callback.invoke(result)
		})
}

fun disableFloatingWindowScreenshotUploadByJs(callback: UTSCallback?) {
	return disableFloatingWindowScreenshotUpload(if (callback == null) null else fun(result: TswFloatingUtsResult) {
			callback.invoke(result)
		})
}

fun getLastScreenshotUploadResultByJs(): TswFloatingUtsResult {
	return getLastScreenshotUploadResult()
}

fun clearLastScreenshotUploadResultByJs() {
	clearLastScreenshotUploadResult()
}

fun showFloatingWindowByJs(options: FloatingWindowOptionsJSONObject, callback: UTSCallback?) {
	// Field-by-field copy into FloatingWindowOptions; null fields pass through so the default
	// geometry and draggable true apply downstream.
	return showFloatingWindow(FloatingWindowOptions(
			contentType = options.contentType,
			contentData = options.contentData,
			width = options.width,
			height = options.height,
			x = options.x,
			y = options.y,
			draggable = options.draggable
		), if (callback == null) null else fun(result: TswFloatingUtsResult) {
			callback.invoke(result)
		})
}

fun updateFloatingWindowByJs(options: FloatingWindowOptionsJSONObject, callback: UTSCallback?) {
	// Builds the same options as showFloatingWindowByJs and routes them to the update path
	// instead.
	return updateFloatingWindow(FloatingWindowOptions(
			contentType = options.contentType,
			contentData = options.contentData,
			width = options.width,
			height = options.height,
			x = options.x,
			y = options.y,
			draggable = options.draggable
		), if (callback == null) null else fun(result: TswFloatingUtsResult) {
			callback.invoke(result)
		})
}

fun hideFloatingWindowByJs(callback: UTSCallback?) {
	return hideFloatingWindow(if (callback == null) null else fun(result: TswFloatingUtsResult) {
			callback.invoke(result)
		})
}

fun isFloatingWindowShowingByJs(): Boolean {
	return isFloatingWindowShowing()
}

fun showInAppFloatingWindowByJs(options: FloatingWindowOptionsJSONObject, callback: UTSCallback?) {
	// Same option copy as the system-window wrappers, routed to the in-app path.
	return showInAppFloatingWindow(FloatingWindowOptions(
			contentType = options.contentType,
			contentData = options.contentData,
			width = options.width,
			height = options.height,
			x = options.x,
			y = options.y,
			draggable = options.draggable
		), if (callback == null) null else fun(result: TswFloatingUtsResult) {
			callback.invoke(result)
		})
}

fun simulateInAppFloatingWindowDragByJs(x: Number, y: Number, callback: UTSCallback?) {
	return simulateInAppFloatingWindowDrag(x, y, if (callback == null) null else fun(result: TswFloatingUtsResult) {
			callback.invoke(result)
		})
}

fun hideInAppFloatingWindowByJs(callback: UTSCallback?) {
	return hideInAppFloatingWindow(if (callback == null) null else fun(result: TswFloatingUtsResult) {
			callback.invoke(result)
		})
}

fun setFloatingWindowClickListenerByJs(callback: UTSCallback) {
	return setFloatingWindowClickListener(fun(result: TswFloatingUtsResult) {
			callback.invoke(result)
		})
}

fun setInAppFloatingWindowClickListenerByJs(callback: UTSCallback) {
	return setInAppFloatingWindowClickListener(fun(result: TswFloatingUtsResult) {
			callback.invoke(result)
		})
}

fun setInAppFloatingWindowDragEndListenerByJs(callback: UTSCallback) {
	return setInAppFloatingWindowDragEndListener(fun(result: TswFloatingUtsResult) {
			callback.invoke(result)
		})
}
