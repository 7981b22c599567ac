/*
 * Routes the module's public calls to two overlay windows: a system-level one held by
 * FloatingWindowService and an in-app InAppFloatingWindow. Calls for the system window go through
 * dispatchSystemWindowAction, which starts the service, waits for its instance and then runs the
 * requested action on the main thread. When screenshot mode is on, the object also runs a small
 * state machine over the system window. The window switches between a docked default layout and an
 * enlarged ready layout on clicks and drags, a 3-second timer reverts it, and permission and
 * capture work is handed to ScreenshotUploadManager. All of this state sits in object fields
 * shared across calls. The docked and ready layouts are only computed by showFloatingWindow while
 * the flag is on.
 */
package uts.sdk.modules.tswFloatingUts

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import io.dcloud.uts.UTSJSONObject

/**
 * Wraps any map in a UTSJSONObject so a Kotlin map can be handed on in that form.
 */
fun <K, V> Map<K, V>.toJSON(): UTSJSONObject {
    return UTSJSONObject(this)
}

object Hybrid {
    private const val TAG = "FloatingWindowHybrid"
    /**
     * Growth factor for the ready layout. A 100 px side scales to about 115 px, and the +16 px
     * floor used alongside it lifts that to 116 px.
     */
    private const val SCREENSHOT_READY_SCALE = 1.15f
    /**
     * Idle time after the last click or drag before the ready layout reverts to the docked one;
     * every scheduleScreenshotReadyReset call restarts it.
     */
    private const val SCREENSHOT_READY_TIMEOUT_MS = 3_000L

    // 应用内悬浮窗实例
    private var inAppFloatingWindow: InAppFloatingWindow? = null
    
    // 应用内悬浮窗点击事件监听器
    private var inAppFloatingWindowClickListener: (() -> Unit)? = null
    
    // 应用内悬浮窗拖动结束事件监听器
    private var inAppFloatingWindowDragEndListener: ((Int, Int) -> Unit)? = null

    /**
     * Master switch for screenshot mode. startFloatingWindowService reads it to choose a
     * foreground start, dispatchSystemWindowAction reads it to bind interceptors, and
     * showFloatingWindow reads it to build the docked and ready layouts.
     */
    private var systemFloatingWindowScreenshotEnabled = false
    /**
     * Docked layout, flat against screenshotEdgeSide. It stays null until showFloatingWindow runs
     * with screenshot mode on, and the handlers that need it return early while it is null.
     */
    private var screenshotDefaultWindowState: ScreenshotWindowState? = null
    /**
     * Enlarged layout shown on the first click. It is rebuilt whenever the docked layout changes
     * so both stay on the same edge.
     */
    private var screenshotReadyWindowState: ScreenshotWindowState? = null
    /**
     * True while the ready layout is shown. It decides whether a click captures or only enters the
     * ready layout, and whether the timer restores the docked layout.
     */
    private var screenshotWindowReady = false
    /**
     * Set on touch down and cleared on cancel, click and drag end. While it is true, the reset
     * timer postpones itself rather than shrinking the window under the finger.
     */
    private var screenshotWindowTouching = false
    /**
     * Set when a drag first leaves the edge and switches to the ready styling, so the drag end
     * that follows still calls warmUp even though the window is already ready.
     */
    private var screenshotWarmUpPendingOnDragEnd = false
    /**
     * Edge the docked layout hugs; reset to RIGHT on each show and chosen again on every drag end.
     */
    private var screenshotEdgeSide: EdgeSide = EdgeSide.RIGHT
    /**
     * Single handler for the reset timer; removeCallbacks only cancels runnables posted through
     * this same instance.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Pending reset runnable, or null. At most one is scheduled, because scheduling always cancels
     * the previous one first.
     */
    private var screenshotReadyResetRunnable: Runnable? = null
    private enum class EdgeSide {
        LEFT,
        RIGHT
    }

    /**
     * Everything applyFloatingWindowState needs for one layout. Builders copy contentData with
     * toMutableMap before changing keys, so one state never alters another.
     */
    private data class ScreenshotWindowState(
        val width: Int,
        val height: Int,
        val x: Int,
        val y: Int,
        val draggable: Boolean,
        val contentType: String,
        val contentData: Map<String, Any?>
    )

    /**
     * Flattens ContentData into a map with one key per property, keeping null values; the
     * screenshot builders later overwrite some of these keys by name.
     */
    private fun toContentDataMap(contentData: ContentData): Map<String, Any?> {
        return mapOf(
            "text" to contentData.text,
            "textSize" to contentData.textSize,
            "textColor" to contentData.textColor,
            "backgroundColor" to contentData.backgroundColor,
            "resourceId" to contentData.resourceId,
            "videoUrl" to contentData.videoUrl,
            "imageUrl" to contentData.imageUrl,
            "cornerRadius" to contentData.cornerRadius,
            "imageCornerRadius" to contentData.imageCornerRadius,
            "cornerTopLeftRadius" to contentData.cornerTopLeftRadius,
            "cornerTopRightRadius" to contentData.cornerTopRightRadius,
            "cornerBottomRightRadius" to contentData.cornerBottomRightRadius,
            "cornerBottomLeftRadius" to contentData.cornerBottomLeftRadius,
            "padding" to contentData.padding
        )
    }

    /**
     * Shared path for system-window show and update: start the service, wait 100 ms on the main
     * looper, then run action with the service instance. If the instance is still missing, a
     * background thread polls up to 3 times at 200 ms intervals and then posts back to the main
     * thread. The action therefore runs roughly 700 ms after the call at the latest, or a toast
     * reports the failure.
     */
    private fun dispatchSystemWindowAction(
        context: Context,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
        draggable: Boolean,
        contentType: String,
        contentData: ContentData,
        action: (FloatingWindowService, Map<String, Any?>) -> Unit
    ) {
        startFloatingWindowService(context)
        // Converted once up front, so the same map is used whether the action runs at once or
        // after the retries.
        val contentDataMap = toContentDataMap(contentData)

        Handler(Looper.getMainLooper()).postDelayed({
            val service = FloatingWindowService.getInstance()
            if (service != null) {
                // Promotion and binding come before the action so the screenshot interceptors are
                // in place when the window appears; both return at once when screenshot mode is
                // off.
                promoteScreenshotServiceIfNeeded(service)
                bindSystemFloatingWindowBehavior(service)
                action(service, contentDataMap)
            } else {
                Thread {
                    var retryCount = 0
                    // Exits as soon as the instance appears; the action itself only ever runs in
                    // the main-thread post below.
                    while (FloatingWindowService.getInstance() == null && retryCount < 3) {
                        retryCount++
                        Log.d(TAG, "Waiting for service initialization, retry: $retryCount")
                        try {
                            Thread.sleep(200)
                        } catch (e: InterruptedException) {
                            // Restores the interrupt flag and stops polling; the final main-thread
                            // check still runs.
                            Thread.currentThread().interrupt()
                            break
                        }
                    }

                    Handler(Looper.getMainLooper()).post {
                        val delayedService = FloatingWindowService.getInstance()
                        if (delayedService != null) {
                            promoteScreenshotServiceIfNeeded(delayedService)
                            bindSystemFloatingWindowBehavior(delayedService)
                            action(delayedService, contentDataMap)
                        } else {
                            Log.e(TAG, "Failed to get FloatingWindowService instance after multiple retries")
                            Toast.makeText(context, "悬浮窗服务初始化失败，请重试", Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
        }, 100)
    }

    private fun promoteScreenshotServiceIfNeeded(service: FloatingWindowService) {
        if (!systemFloatingWindowScreenshotEnabled) {
            return
        }
        service.ensureOverlayForeground()
    }

    /**
     * Installs the screenshot handlers on the service and replaces any click listener set before;
     * it does nothing when screenshot mode is off. Touch down restarts the timer when the window
     * is ready and cancels it otherwise, so a pending revert cannot fire mid-gesture.
     */
    private fun bindSystemFloatingWindowBehavior(service: FloatingWindowService) {
        if (!systemFloatingWindowScreenshotEnabled) {
            return
        }

        service.setClickListener {
            handleScreenshotFloatingWindowClick(service)
        }
        service.setTouchDownInterceptor {
            screenshotWindowTouching = true
            if (screenshotWindowReady) {
                scheduleScreenshotReadyReset()
            } else {
                clearScreenshotReadyReset()
            }
        }
        // Cancel clears the touch flag and re-arms the timer, so an aborted gesture still lets the
        // ready layout time out.
        service.setTouchCancelInterceptor {
            screenshotWindowTouching = false
            if (screenshotWindowReady) {
                scheduleScreenshotReadyReset()
            }
        }
        service.setDragMoveInterceptor { x, y, width, height, screenWidth ->
            handleScreenshotFloatingWindowDragMove(service, x, y, width, height, screenWidth)
        }
        service.setDragEndInterceptor { x, y, width, height, screenWidth ->
            handleScreenshotFloatingWindowDragEnd(service, x, y, width, height, screenWidth)
        }
        Log.d(TAG, "System floating window screenshot upload behavior bound")
    }

    /**
     * Click rule in three steps. Without capture permission, mark a pending capture, show feedback
     * and bring the app forward. In the docked layout, only switch to the ready layout and call
     * warmUp. In the ready layout, restart the timer and capture.
     */
    private fun handleScreenshotFloatingWindowClick(service: FloatingWindowService) {
        // A click ends the touch, so the reset timer is free to fire afterwards.
        screenshotWindowTouching = false
        if (!ScreenshotUploadManager.hasScreenshotPermission()) {
            ScreenshotUploadManager.markPendingCaptureAfterPermissionGrant()
            service.showTransientFeedback("请完成截图授权", 1800)
            launchAppToForeground(service)
            return
        }

        if (!screenshotWindowReady) {
            enterScreenshotReadyState(service)
            ScreenshotUploadManager.warmUp(service)
            return
        }

        scheduleScreenshotReadyReset()
        ScreenshotUploadManager.captureAndUpload(service)
    }

    /**
     * Called from showFloatingWindow in screenshot mode. It resets every screenshot flag, cancels
     * the timer and forces the RIGHT edge, ignoring the x passed in, then returns the docked
     * layout to show first.
     */
    private fun configureScreenshotWindowStates(
        service: FloatingWindowService,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
        draggable: Boolean,
        contentType: String,
        contentData: Map<String, Any?>
    ): ScreenshotWindowState {
        val screenWidth = getScreenWidth(service)
        screenshotEdgeSide = EdgeSide.RIGHT
        val defaultState = buildDefaultScreenshotWindowState(
            screenWidth = screenWidth,
            width = width,
            height = height,
            y = y,
            draggable = draggable,
            contentType = contentType,
            contentData = contentData,
            edgeSide = screenshotEdgeSide
        )
        screenshotDefaultWindowState = defaultState
        screenshotReadyWindowState = buildReadyScreenshotWindowState(screenWidth, defaultState, screenshotEdgeSide)
        screenshotWindowReady = false
        screenshotWindowTouching = false
        screenshotWarmUpPendingOnDragEnd = false
        clearScreenshotReadyReset()
        return defaultState
    }

    /**
     * Docked layout: x is 0 on LEFT, or screenWidth - width (never negative) on RIGHT. Corners
     * facing the screen get half the height and corners against the edge get 0; for example,
     * height 100 on RIGHT gives 50 on both left corners. Padding keeps a value the caller gave and
     * otherwise becomes 12.
     */
    private fun buildDefaultScreenshotWindowState(
        screenWidth: Int,
        width: Int,
        height: Int,
        y: Int,
        draggable: Boolean,
        contentType: String,
        contentData: Map<String, Any?>,
        edgeSide: EdgeSide
    ): ScreenshotWindowState {
        val halfRadius = height / 2
        val x = when (edgeSide) {
            EdgeSide.LEFT -> 0
            EdgeSide.RIGHT -> (screenWidth - width).coerceAtLeast(0)
        }

        val defaultData = contentData.toMutableMap()
        defaultData["backgroundColor"] = "#FFFFFF"
        defaultData["cornerTopLeftRadius"] = if (edgeSide == EdgeSide.LEFT) 0 else halfRadius
        defaultData["cornerBottomLeftRadius"] = if (edgeSide == EdgeSide.LEFT) 0 else halfRadius
        defaultData["cornerTopRightRadius"] = if (edgeSide == EdgeSide.LEFT) halfRadius else 0
        defaultData["cornerBottomRightRadius"] = if (edgeSide == EdgeSide.LEFT) halfRadius else 0
        defaultData["padding"] = defaultData["padding"] ?: 12
        defaultData["imageCornerRadius"] = halfRadius

        return ScreenshotWindowState(
            width = width,
            height = height,
            x = x,
            y = y,
            draggable = draggable,
            contentType = contentType,
            contentData = defaultData
        )
    }

    /**
     * Enlarged layout anchored to the same edge: each side grows by SCREENSHOT_READY_SCALE, but by
     * at least 16 px. On RIGHT the right edge stays put. With base x 980 and width 100 on a 1080
     * screen, width becomes 116 and x becomes 980 + 100 - 116 = 964, which also equals the cap
     * 1080 - 116.
     */
    private fun buildReadyScreenshotWindowState(
        screenWidth: Int,
        baseState: ScreenshotWindowState,
        edgeSide: EdgeSide
    ): ScreenshotWindowState {
        val readyWidth = (baseState.width * SCREENSHOT_READY_SCALE).toInt().coerceAtLeast(baseState.width + 16)
        val readyHeight = (baseState.height * SCREENSHOT_READY_SCALE).toInt().coerceAtLeast(baseState.height + 16)
        val readyX = when (edgeSide) {
            EdgeSide.LEFT -> baseState.x
            EdgeSide.RIGHT -> (baseState.x + baseState.width - readyWidth).coerceAtLeast(0)
        }

        return buildReadyScreenshotWindowStateAt(
            x = readyX.coerceAtMost((screenWidth - readyWidth).coerceAtLeast(0)),
            y = baseState.y,
            width = readyWidth,
            height = readyHeight,
            baseState = baseState
        )
    }

    /**
     * Applies ready styling at the current position and size during a drag, so the look changes
     * without resizing the window. The background is overridden, all corners and imageCornerRadius
     * get half the width, and padding is 0.
     */
    private fun buildDragStylingScreenshotWindowStateAt(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        baseState: ScreenshotWindowState
    ): ScreenshotWindowState {
        val halfRadius = width / 2
        val readyData = baseState.contentData.toMutableMap()
        readyData["backgroundColor"] = "#00000000"
        readyData["cornerRadius"] = halfRadius
        readyData["cornerTopLeftRadius"] = halfRadius
        readyData["cornerTopRightRadius"] = halfRadius
        readyData["cornerBottomRightRadius"] = halfRadius
        readyData["cornerBottomLeftRadius"] = halfRadius
        readyData["padding"] = 0
        readyData["imageCornerRadius"] = halfRadius

        return ScreenshotWindowState(
            width = width,
            height = height,
            x = x,
            y = y,
            draggable = baseState.draggable,
            contentType = baseState.contentType,
            contentData = readyData
        )
    }

    /**
     * Same styling as the drag variant, used when a ready layout is built at a computed size; a
     * width of 116 gives every corner radius 58.
     */
    private fun buildReadyScreenshotWindowStateAt(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        baseState: ScreenshotWindowState
    ): ScreenshotWindowState {
        val halfRadius = width / 2
        val readyData = baseState.contentData.toMutableMap()
        readyData["backgroundColor"] = "#00000000"
        readyData["cornerRadius"] = halfRadius
        readyData["cornerTopLeftRadius"] = halfRadius
        readyData["cornerTopRightRadius"] = halfRadius
        readyData["cornerBottomRightRadius"] = halfRadius
        readyData["cornerBottomLeftRadius"] = halfRadius
        readyData["padding"] = 0
        readyData["imageCornerRadius"] = halfRadius

        return ScreenshotWindowState(
            width = width,
            height = height,
            x = x,
            y = y,
            draggable = baseState.draggable,
            contentType = baseState.contentType,
            contentData = readyData
        )
    }

    /**
     * Picks the side holding the window's horizontal centre. On a 1080 screen with width 100, x
     * 400 gives centre 450 < 540, so LEFT; x 600 gives 650, so RIGHT.
     */
    private fun getNearestEdgeSide(x: Int, width: Int, screenWidth: Int): EdgeSide {
        return if (x + width / 2 < screenWidth / 2) EdgeSide.LEFT else EdgeSide.RIGHT
    }

    /**
     * True once the window no longer touches its docked edge; on RIGHT, x 979 with width 100 on a
     * 1080 screen gives 1079 < 1080.
     */
    private fun isDraggedOutOfDefaultEdge(x: Int, width: Int, screenWidth: Int): Boolean {
        return when (screenshotEdgeSide) {
            EdgeSide.LEFT -> x > 0
            EdgeSide.RIGHT -> x + width < screenWidth
        }
    }

    /**
     * While the window is ready, any drag movement only restarts the timer. From the docked layout
     * nothing changes until the window leaves its edge. At that point the ready styling is applied
     * at the current position, and a warmUp is left pending for drag end.
     */
    private fun handleScreenshotFloatingWindowDragMove(
        service: FloatingWindowService,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        screenWidth: Int
    ) {
        if (screenshotWindowReady) {
            scheduleScreenshotReadyReset()
            return
        }

        // With no docked layout (screenshot mode enabled after show), the drag is left alone.
        val defaultState = screenshotDefaultWindowState ?: return
        if (!isDraggedOutOfDefaultEdge(x, width, screenWidth)) {
            return
        }

        applyScreenshotWindowState(
            service,
            buildDragStylingScreenshotWindowStateAt(x, y, width, height, defaultState)
        )
        screenshotWindowReady = true
        screenshotWarmUpPendingOnDragEnd = true
        scheduleScreenshotReadyReset()
    }

    /**
     * On release, pick the nearest edge and rebuild the docked layout there at the drop y. Then
     * show the enlarged layout at the drop x clamped into the screen; for example, drop x 1000
     * with ready width 116 on 1080 becomes 964. warmUp runs if the window was not ready before, or
     * if this drag made it ready.
     */
    private fun handleScreenshotFloatingWindowDragEnd(
        service: FloatingWindowService,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        screenWidth: Int
    ): Boolean {
        // Returns true with no changes when no docked layout exists.
        val defaultState = screenshotDefaultWindowState ?: return true
        screenshotWindowTouching = false
        // Captured before the state changes below, so warmUp is not repeated for a window that was
        // already ready before this drag.
        val wasReady = screenshotWindowReady
        screenshotEdgeSide = getNearestEdgeSide(x, width, screenWidth)

        val newDefaultState = buildDefaultScreenshotWindowState(
            screenWidth = screenWidth,
            width = defaultState.width,
            height = defaultState.height,
            y = y,
            draggable = defaultState.draggable,
            contentType = defaultState.contentType,
            contentData = defaultState.contentData,
            edgeSide = screenshotEdgeSide
        )
        screenshotDefaultWindowState = newDefaultState

        // Same sizing rule as buildReadyScreenshotWindowState, repeated here because the ready
        // window is placed at the drop point rather than at the edge.
        val readyWidth = (newDefaultState.width * SCREENSHOT_READY_SCALE).toInt().coerceAtLeast(newDefaultState.width + 16)
        val readyHeight = (newDefaultState.height * SCREENSHOT_READY_SCALE).toInt().coerceAtLeast(newDefaultState.height + 16)
        val readyState = buildReadyScreenshotWindowStateAt(
            x = x.coerceIn(0, (screenWidth - readyWidth).coerceAtLeast(0)),
            y = y,
            width = readyWidth,
            height = readyHeight,
            baseState = newDefaultState
        )
        screenshotReadyWindowState = readyState

        applyScreenshotWindowState(service, readyState)
        screenshotWindowReady = true
        scheduleScreenshotReadyReset()
        if (!wasReady || screenshotWarmUpPendingOnDragEnd) {
            ScreenshotUploadManager.warmUp(service)
        }
        screenshotWarmUpPendingOnDragEnd = false
        return true
    }

    /**
     * Width in pixels of the default display, as reported by DisplayMetrics; edge placement
     * depends on it.
     */
    private fun getScreenWidth(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    /**
     * Does nothing if no ready layout has been computed yet.
     */
    private fun enterScreenshotReadyState(service: FloatingWindowService) {
        val readyState = screenshotReadyWindowState ?: return
        applyScreenshotWindowState(service, readyState)
        screenshotWindowReady = true
        scheduleScreenshotReadyReset()
    }

    /**
     * Run by the reset timer. The ready layout is rebuilt from the docked one first, because a
     * drag end may have left it at the drop point. Then the docked layout is applied and every
     * gesture flag is cleared.
     */
    private fun restoreScreenshotDefaultState(service: FloatingWindowService) {
        val defaultState = screenshotDefaultWindowState ?: return
        screenshotReadyWindowState = buildReadyScreenshotWindowState(
            getScreenWidth(service),
            defaultState,
            screenshotEdgeSide
        )
        applyScreenshotWindowState(service, defaultState)
        screenshotWindowReady = false
        screenshotWarmUpPendingOnDragEnd = false
        screenshotWindowTouching = false
    }

    /**
     * Posts to the main looper so any caller thread can apply a layout; the window changes after
     * the current message finishes.
     */
    private fun applyScreenshotWindowState(service: FloatingWindowService, state: ScreenshotWindowState) {
        Handler(Looper.getMainLooper()).post {
            service.applyFloatingWindowState(
                state.width,
                state.height,
                state.x,
                state.y,
                state.draggable,
                state.contentData
            )
        }
    }

    /**
     * Replaces any pending revert with a fresh 3 s one. When it fires, it does nothing unless the
     * window is still ready, and it reschedules itself while a finger is down. Otherwise it
     * restores the docked layout through the current service instance, if there is one.
     */
    private fun scheduleScreenshotReadyReset() {
        clearScreenshotReadyReset()
        screenshotReadyResetRunnable = Runnable {
            // Cleared first so that clearScreenshotReadyReset no longer tries to remove a runnable
            // that has already run.
            screenshotReadyResetRunnable = null
            if (screenshotWindowReady) {
                if (screenshotWindowTouching) {
                    scheduleScreenshotReadyReset()
                    return@Runnable
                }
                FloatingWindowService.getInstance()?.let(::restoreScreenshotDefaultState)
            }
        }
        mainHandler.postDelayed(screenshotReadyResetRunnable!!, SCREENSHOT_READY_TIMEOUT_MS)
    }

    private fun clearScreenshotReadyReset() {
        screenshotReadyResetRunnable?.let(mainHandler::removeCallbacks)
        screenshotReadyResetRunnable = null
    }

    fun sayHi(): String{
        return "Hello, tsw-floating-uts, I'm from Native!";
    }

    fun checkPermission(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }

    /**
     * Opens the system overlay-permission screen for this package; no result comes back, so
     * callers check again with checkPermission.
     */
    fun requestPermission(context: Context) {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + context.packageName)
        )
        context.startActivity(intent)
    }

    /**
     * In screenshot mode on Android 8 and above, the service is started as a foreground service
     * and told so by the start_as_foreground extra; otherwise it gets a plain start. Start
     * failures are logged and swallowed, so dispatch then falls into its retry path.
     */
    fun startFloatingWindowService(context: Context) {
        val serviceIntent = Intent(context, FloatingWindowService::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && systemFloatingWindowScreenshotEnabled) {
                serviceIntent.putExtra("start_as_foreground", true)
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start floating window service", e)
        }
    }

    /**
     * In screenshot mode the caller's x is ignored and the window opens docked on the right with
     * screenshot styling; otherwise it opens exactly as requested.
     */
    fun showFloatingWindow(
        context: Context,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
        draggable: Boolean,
        contentType: String,
        contentData: ContentData
    ) {
        dispatchSystemWindowAction(context, width, height, x, y, draggable, contentType, contentData) { service, contentDataMap ->
            if (systemFloatingWindowScreenshotEnabled) {
                val screenshotState = configureScreenshotWindowStates(
                    service = service,
                    width = width,
                    height = height,
                    x = x,
                    y = y,
                    draggable = draggable,
                    contentType = contentType,
                    contentData = contentDataMap
                )
                service.showFloatingWindow(
                    screenshotState.width,
                    screenshotState.height,
                    screenshotState.x,
                    screenshotState.y,
                    screenshotState.draggable,
                    screenshotState.contentType,
                    screenshotState.contentData
                )
            } else {
                service.showFloatingWindow(width, height, x, y, draggable, contentType, contentDataMap)
            }
        }
    }

    /**
     * Applies the given layout as is, even in screenshot mode. The stored docked and ready layouts
     * are not updated, so the next revert or drag end uses the sizes from show.
     */
    fun updateFloatingWindow(
        context: Context,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
        draggable: Boolean,
        contentType: String,
        contentData: ContentData
    ) {
        dispatchSystemWindowAction(context, width, height, x, y, draggable, contentType, contentData) { service, contentDataMap ->
            service.updateFloatingWindow(width, height, x, y, draggable, contentType, contentDataMap)
        }
    }

    /**
     * Cancels the revert timer before hiding so no revert fires afterwards; if the service is not
     * running, only the flags change.
     */
    fun hideFloatingWindow(context: Context) {
        clearScreenshotReadyReset()
        screenshotWindowReady = false
        FloatingWindowService.getInstance()?.let { service ->
            service.hideFloatingWindow()
        }
    }

    /**
     * False when the service is not running.
     */
    fun isFloatingWindowShowing(): Boolean {
        return FloatingWindowService.getInstance()?.hasFloatingWindow() == true
    }

    /**
     * Takes the window out of screenshot mode: resets the flags, removes every interceptor and
     * installs listener as the plain click handler. Returns false, changing nothing, when the
     * service is not running.
     */
    fun setFloatingWindowClickListener(listener: () -> Unit): Boolean {
        try {
            val service = FloatingWindowService.getInstance()
            if (service != null) {
                systemFloatingWindowScreenshotEnabled = false
                clearScreenshotReadyReset()
                screenshotWindowReady = false
                screenshotWarmUpPendingOnDragEnd = false
                screenshotWindowTouching = false
                service.setTouchDownInterceptor(null)
                service.setTouchCancelInterceptor(null)
                service.setDragMoveInterceptor(null)
                service.setDragEndInterceptor(null)
                service.setClickListener(listener)
                Log.d(TAG, "System floating window click listener set successfully")
                return true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set system floating window click listener", e)
        }
        return false
    }

    fun hasScreenshotPermission(): Boolean {
        return ScreenshotUploadManager.hasScreenshotPermission()
    }

    /**
     * Throws IllegalStateException for a non-Activity context. The outcome arrives in that
     * Activity's onActivityResult under requestCode and is meant for
     * handleScreenshotPermissionResult.
     */
    fun requestScreenshotPermission(context: Context, requestCode: Int) {
        val activity = context as? Activity
            ?: throw IllegalStateException("Current context is not an Activity")
        val projectionManager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // From Android 14 a capture intent tied to the default display is requested; below that,
        // the plain one.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            createFullScreenCaptureIntent(projectionManager)
        } else {
            projectionManager.createScreenCaptureIntent()
        }
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Reaches MediaProjectionConfig.createConfigForDefaultDisplay and the config overload of
     * createScreenCaptureIntent through reflection. Any failure or non-Intent result falls back to
     * the plain intent.
     */
    private fun createFullScreenCaptureIntent(
        projectionManager: MediaProjectionManager
    ): Intent {
        return try {
            val configClass = Class.forName("android.media.projection.MediaProjectionConfig")
            val config = configClass.getMethod("createConfigForDefaultDisplay").invoke(null)
            val method = projectionManager.javaClass.getMethod(
                "createScreenCaptureIntent",
                configClass
            )
            (method.invoke(projectionManager, config) as? Intent)
                ?: projectionManager.createScreenCaptureIntent()
        } catch (e: Exception) {
            Log.w(TAG, "Falling back to default screen capture intent", e)
            projectionManager.createScreenCaptureIntent()
        }
    }

    fun handleScreenshotPermissionResult(resultCode: Int, data: Intent?): Boolean {
        return ScreenshotUploadManager.saveScreenshotPermission(resultCode, data)
    }

    fun clearPendingScreenshotPermissionRequest() {
        ScreenshotUploadManager.clearPendingCaptureAfterPermissionGrant()
    }

    fun continuePendingScreenshotCapture(context: Context): Boolean {
        return ScreenshotUploadManager.continuePendingCaptureAfterPermissionGrant(context)
    }

    /**
     * Forwards the upload settings and notification texts; bookId may be null.
     */
    fun configureScreenshotUpload(
        uploadUrl: String,
        authorization: String,
        fileField: String,
        bookId: Int?,
        notificationTitle: String,
        notificationSubtitle: String
    ) {
        ScreenshotUploadManager.configureUpload(uploadUrl, authorization, fileField, bookId)
        FloatingWindowService.configureScreenshotNotification(notificationTitle, notificationSubtitle)
    }

    fun hasScreenshotUploadConfig(): Boolean {
        return ScreenshotUploadManager.hasUploadConfig()
    }

    /**
     * Binds the screenshot handlers at once when the service is running, and otherwise on the next
     * show or update. The docked and ready layouts only come from a later showFloatingWindow.
     */
    fun enableFloatingWindowScreenshotUpload() {
        systemFloatingWindowScreenshotEnabled = true
        FloatingWindowService.getInstance()?.let { service ->
            service.ensureOverlayForeground()
            bindSystemFloatingWindowBehavior(service)
        }
    }

    /**
     * Resets the gesture flags and removes the interceptors but leaves the last click listener in
     * place; the stored layouts remain until the next show.
     */
    fun disableFloatingWindowScreenshotUpload() {
        systemFloatingWindowScreenshotEnabled = false
        clearScreenshotReadyReset()
        screenshotWindowReady = false
        screenshotWarmUpPendingOnDragEnd = false
        screenshotWindowTouching = false
        FloatingWindowService.getInstance()?.let { service ->
            service.setTouchDownInterceptor(null)
            service.setTouchCancelInterceptor(null)
            service.setDragMoveInterceptor(null)
            service.setDragEndInterceptor(null)
        }
    }

    fun getLastScreenshotUploadResult(): UTSJSONObject {
        return ScreenshotUploadManager.getLastUploadResult()
    }

    fun clearLastScreenshotUploadResult() {
        ScreenshotUploadManager.clearLastUploadResult()
    }

    /**
     * 检查应用是否在前台运行
     * @param context 上下文
     * @return Boolean 是否在前台运行
     */
    fun isAppInForeground(context: Context): Boolean {
        // Only a process whose name equals the package name counts, so processes with other names
        // are ignored; a null process list gives false.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = activityManager.runningAppProcesses
        
        if (runningAppProcesses != null) {
            val packageName = context.packageName
            for (processInfo in runningAppProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (processInfo.processName == packageName) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * 启动应用到前台
     * @param context 上下文
     * @return Boolean 是否启动成功
     */
    fun launchAppToForeground(context: Context): Boolean {
        // Puts the same extra key that AppLaunchHandler checks onto the launch Intent. Returns
        // false when the package has no launcher intent or when startActivity throws.
        return try {
            val packageName = context.packageName
            val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
            
            if (launchIntent != null) {
                // 设置Intent标志，确保应用能正确启动到前台
                launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                )
                
                // 添加参数标识这是从悬浮窗启动的
                launchIntent.putExtra("from_floating_window", true)
                
                context.startActivity(launchIntent)
                Log.d(TAG, "App launched to foreground successfully")
                true
            } else {
                Log.e(TAG, "No launch intent found for package: $packageName")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch app to foreground", e)
            false
        }
    }

    /**
     * 使用Scheme启动应用
     * @param context 上下文
     * @return Boolean 是否启动成功
     */
    fun launchAppWithScheme(context: Context): Boolean {
        // Both the URL's query and the extra match what AppLaunchHandler.isFromFloatingWindow
        // looks for.
        return try {
            val schemeUrl = "unimp://unimp/${context.packageName}?from=floating_window"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(schemeUrl)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("from_floating_window", true)
            }
            
            context.startActivity(intent)
            Log.d(TAG, "App launched with scheme successfully: $schemeUrl")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch app with scheme", e)
            false
        }
    }

    /**
     * 处理从悬浮窗启动的Intent
     * @param context 上下文
     * @param intent Intent
     * @return Boolean 是否处理了悬浮窗启动
     */
    fun handleFloatingWindowLaunch(context: Context, intent: Intent?): Boolean {
        return AppLaunchHandler.handleFloatingWindowLaunch(context, intent)
    }

    /**
     * 注册悬浮窗启动监听器
     */
    fun registerFloatingWindowLaunchListener() {
        AppLaunchHandler.registerLaunchListener()
    }

    /**
     * 显示应用内悬浮窗
     * @param context 上下文
     * @param width 悬浮窗宽度
     * @param height 悬浮窗高度
     * @param x X坐标
     * @param y Y坐标
     * @param draggable 是否可拖动
     * @param contentData 内容数据
     */
    fun showInAppFloatingWindow(
        context: Context,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
        draggable: Boolean,
        contentType: String,
        contentData: ContentData
    ) {
        // The window is created once, with the first caller's context; later calls reuse it and
        // ignore their own context.
        try {
            val contentDataMap = toContentDataMap(contentData)

            // 如果实例不存在，创建新实例
            if (inAppFloatingWindow == null) {
                inAppFloatingWindow = InAppFloatingWindow(context)
                
                // 如果之前有设置点击监听器，需要重新设置到新实例
                if (inAppFloatingWindowClickListener != null) {
                    // The wrapper reads the listener field at event time, so a later replacement
                    // of the listener still takes effect.
                    inAppFloatingWindow?.setClickListener {
                        Log.d(TAG, "Click event received in Hybrid layer")
                        inAppFloatingWindowClickListener?.invoke()
                    }
                    Log.d(TAG, "Previous click listener set to newly created floating window")
                }
                
                // 如果之前有设置拖动结束监听器，需要重新设置到新实例
                if (inAppFloatingWindowDragEndListener != null) {
                    inAppFloatingWindow?.setDragEndListener { x, y ->
                        Log.d(TAG, "Drag end event received in Hybrid layer with position: ($x, $y)")
                        inAppFloatingWindowDragEndListener?.invoke(x, y)
                    }
                    Log.d(TAG, "Previous drag end listener set to newly created floating window")
                }
            }

            // 显示悬浮窗
            inAppFloatingWindow?.showFloatingWindow(
                width, height, x, y, draggable, contentType, contentDataMap
            )

            Log.d(TAG, "In-app floating window shown successfully")
        } catch (e: Exception) {
            // Any failure, including during creation, ends in a toast rather than a thrown
            // exception.
            Log.e(TAG, "Failed to show in-app floating window", e)
            Toast.makeText(context, "显示应用内悬浮窗失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 隐藏应用内悬浮窗
     */
    fun hideInAppFloatingWindow() {
        try {
            inAppFloatingWindow?.hideFloatingWindow()
            Log.d(TAG, "In-app floating window hidden successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to hide in-app floating window", e)
        }
    }

    /**
     * 设置应用内悬浮窗点击事件监听器
     * @param listener 点击事件监听器
     * @return Boolean 是否设置成功
     */
    fun setInAppFloatingWindowClickListener(listener: () -> Unit): Boolean {
        // Returns true only when a window already exists. A false result still means the listener
        // was stored and will be attached when showInAppFloatingWindow creates the window.
        try {
            // 保存监听器引用
            inAppFloatingWindowClickListener = listener
            Log.d(TAG, "In-app floating window click listener saved")
            
            // 如果实例已存在，立即设置
            inAppFloatingWindow?.let { floatingWindow ->
                floatingWindow.setClickListener {
                    Log.d(TAG, "Click event received in Hybrid layer")
                    inAppFloatingWindowClickListener?.invoke()
                }
                Log.d(TAG, "In-app floating window click listener set successfully")
                return true
            }
            
            // 实例不存在，但监听器已保存，下次创建实例时会自动设置
            Log.w(TAG, "In-app floating window instance is null, will set listener when window is created")
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set in-app floating window click listener", e)
            return false
        }
    }

    /**
     * 设置应用内悬浮窗拖动结束事件监听器
     * @param listener 拖动结束事件监听器
     * @return Boolean 是否设置成功
     */
    fun setInAppFloatingWindowDragEndListener(listener: (Int, Int) -> Unit): Boolean {
        // Same save-then-attach rule as the click listener; x and y from the window pass through
        // unchanged.
        try {
            // 保存监听器引用
            inAppFloatingWindowDragEndListener = listener
            Log.d(TAG, "In-app floating window drag end listener saved")
            
            // 如果实例已存在，立即设置
            inAppFloatingWindow?.let { floatingWindow ->
                floatingWindow.setDragEndListener { x, y ->
                    Log.d(TAG, "Drag end event received in Hybrid layer with position: ($x, $y)")
                    inAppFloatingWindowDragEndListener?.invoke(x, y)
                }
                Log.d(TAG, "In-app floating window drag end listener set successfully")
                return true
            }
            
            // 实例不存在，但监听器已保存，下次创建实例时会自动设置
            Log.w(TAG, "In-app floating window instance is null, will set listener when window is created")
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set in-app floating window drag end listener", e)
            return false
        }
    }

    /**
     * 模拟应用内悬浮窗拖动到指定位置
     * @param x 目标X坐标
     * @param y 目标Y坐标
     * @return Boolean 是否拖动成功
     */
    fun simulateInAppFloatingWindowDrag(context: Context, x: Int, y: Int): Boolean {
        // Returns false when no in-app window has been created yet.
        try {
            inAppFloatingWindow?.let {
                // 调用悬浮窗的拖动模拟方法
                it.simulateDragToPosition(x, y)
                Log.d(TAG, "In-app floating window drag simulated successfully to: ($x, $y)")
                return true
            }
            Log.w(TAG, "In-app floating window instance is null, cannot simulate drag")
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Failed to simulate in-app floating window drag", e)
            return false
        }
    }
}
