/*
 * Shows a floating overlay window of type TYPE_APPLICATION_OVERLAY whose content is text, an image
 * or a video built from an options map, and reacts to drags and taps on it. The companion holds
 * the running instance, set in onCreate and cleared in onDestroy; other code reaches the window,
 * the listener setters and showTransientFeedback through getInstance. The view and its layout
 * params are made on the first show, reused by later calls and dropped together by
 * hideFloatingWindow. FloatingTouchListener moves the window during a drag, snaps it to a side
 * edge on release unless dragEndInterceptor takes over, and treats a short press as a click.
 * ensureOverlayForeground runs the service in the foreground, with notification texts taken from
 * configureScreenshotNotification.
 */
package uts.sdk.modules.tswFloatingUts

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import java.net.URL
import kotlin.concurrent.thread

/**
 * 系统悬浮窗服务：TYPE_APPLICATION_OVERLAY 窗口，尺寸和位置都是像素（Hybrid 已按屏幕宽度换算好）。
 */
class FloatingWindowService : Service() {
    private val TAG = "FloatingWindowService"

    private var windowManager: WindowManager? = null
    private var floatingView: LinearLayout? = null
    private var params: WindowManager.LayoutParams? = null
    /**
     * These defaults hold only until the first show; every apply call replaces draggable.
     */
    private var draggable: Boolean = true
    private var contentType: String = "text"
    /**
     * Holds the last map given to applyFloatingWindowState. Transient feedback is layered over it,
     * and the restore step rebuilds the content from it.
     */
    private var contentData: Map<String, Any?> = emptyMap()

    // Listeners are read at touch time; null detaches.
    private var clickListener: (() -> Unit)? = null
    private var touchDownInterceptor: (() -> Unit)? = null
    private var touchCancelInterceptor: (() -> Unit)? = null
    /**
     * Receives the window's x, y, width and height and the screen width, all in pixels.
     */
    private var dragMoveInterceptor: ((Int, Int, Int, Int, Int) -> Unit)? = null
    /**
     * Returning true claims the drop, and the edge snap is skipped.
     */
    private var dragEndInterceptor: ((Int, Int, Int, Int, Int) -> Boolean)? = null

    /**
     * Feedback restores and loaded bitmaps are posted here, so view changes happen on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending restore of transient feedback, or null. It is kept so that a later show or
     * a new feedback can cancel it.
     */
    private var feedbackRunnable: Runnable? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The static instance is published only after the window manager is fetched.
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Hybrid starts the service with startForegroundService in screenshot mode and sets this
        // extra; the service must then go foreground at once.
        if (intent?.getBooleanExtra("start_as_foreground", false) == true) {
            ensureOverlayForeground()
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The window is removed and any pending restore is cancelled before the instance is
        // cleared.
        hideFloatingWindow()
        instance = null
        super.onDestroy()
    }

    /**
     * 前台通知：标题和副标题来自 configureScreenshotNotification。再次调用会刷新通知内容。
     */
    fun ensureOverlayForeground() {
        // minSdk is 26, so the channel is always needed.
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel's display name is the current title. Creating a channel with an id that
        // already exists updates that channel instead of adding a second one.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, notificationTitle, NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(notificationTitle)
            .setContentText(notificationSubtitle)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the foreground service type is given explicitly as media projection.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // API 34+ refuses the mediaProjection type until the user has granted screen capture.
            Log.e(TAG, "Failed to start foreground", e)
        }
    }

    fun showFloatingWindow(
        width: Int, height: Int, x: Int, y: Int, draggable: Boolean, contentType: String, contentData: Map<String, Any?>
    ) {
        // Only this path changes contentType. A direct call to applyFloatingWindowState keeps the
        // type that was set last.
        this.contentType = contentType
        applyFloatingWindowState(width, height, x, y, draggable, contentData)
    }

    /**
     * 更新即重建内容；窗口已存在时原地更新，不会打断进行中的触摸。
     */
    fun updateFloatingWindow(
        width: Int, height: Int, x: Int, y: Int, draggable: Boolean, contentType: String, contentData: Map<String, Any?>
    ) {
        showFloatingWindow(width, height, x, y, draggable, contentType, contentData)
    }

    /**
     * Applies size, position and content in place and keeps the current content type. The view
     * and its touch listener are reused, so a drag in progress goes on.
     */
    fun applyFloatingWindowState(
        width: Int, height: Int, x: Int, y: Int, draggable: Boolean, contentData: Map<String, Any?>
    ) {
        this.draggable = draggable
        this.contentData = contentData
        // Drops any pending feedback restore, because the content set below replaces the feedback
        // at once.
        cancelTransientFeedback()
        // The first call builds the params; later calls reuse the same object and change only size
        // and position. FLAG_NOT_FOCUSABLE leaves key input to the windows behind the overlay.
        val layoutParams = params ?: WindowManager.LayoutParams().apply {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            format = PixelFormat.TRANSLUCENT
            gravity = Gravity.START or Gravity.TOP
            flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        }
        layoutParams.width = width
        layoutParams.height = height
        layoutParams.x = x
        layoutParams.y = y
        params = layoutParams

        val view = floatingView
        if (view == null) {
            val newView = LinearLayout(this)
            newView.orientation = LinearLayout.VERTICAL
            newView.gravity = Gravity.CENTER
            // The listener is attached only when the view is created, so its drag state survives
            // later updates.
            newView.setOnTouchListener(FloatingTouchListener())
            floatingView = newView
            // Content is set before addView, so the window first appears with it.
            setContent(newView, contentType, contentData)
            try {
                windowManager?.addView(newView, layoutParams)
                Log.d(TAG, "System floating window added")
            } catch (e: Exception) {
                // If adding fails, floatingView is reset, so hasFloatingWindow reports false and
                // the next call tries to add the view again.
                floatingView = null
                Log.e(TAG, "Failed to add system floating window", e)
            }
        } else {
            setContent(view, contentType, contentData)
            windowManager?.updateViewLayout(view, layoutParams)
        }
    }

    fun hideFloatingWindow() {
        cancelTransientFeedback()
        val view = floatingView ?: return
        try {
            windowManager?.removeView(view)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove system floating window", e)
        }
        // Clearing params makes the next show build fresh layout params. Until then the touch
        // listener consumes no events, because it returns false when params is null.
        floatingView = null
        params = null
    }

    fun hasFloatingWindow(): Boolean = floatingView != null

    fun setClickListener(l: (() -> Unit)?) { clickListener = l }
    fun setTouchDownInterceptor(l: (() -> Unit)?) { touchDownInterceptor = l }
    fun setTouchCancelInterceptor(l: (() -> Unit)?) { touchCancelInterceptor = l }
    fun setDragMoveInterceptor(l: ((x: Int, y: Int, width: Int, height: Int, screenWidth: Int) -> Unit)?) { dragMoveInterceptor = l }
    fun setDragEndInterceptor(l: ((x: Int, y: Int, width: Int, height: Int, screenWidth: Int) -> Boolean)?) { dragEndInterceptor = l }

    /**
     * 在悬浮窗上短暂显示一段文字，durationMs 后恢复原来的内容。
     */
    fun showTransientFeedback(text: String, durationMs: Long) {
        // Does nothing when no window is shown.
        val view = floatingView ?: return
        cancelTransientFeedback()
        // In map addition the later keys win, so only the text and the two colours change.
        // Corners, padding and the other keys still come from contentData.
        val feedbackData = mapOf("text" to text, "textColor" to "#FFFFFF", "backgroundColor" to "#CC000000")
        setContent(view, "text", contentData + feedbackData)
        val restore = Runnable {
            // Clearing the field first means a later cancel does not try to remove a runnable that
            // has already run.
            feedbackRunnable = null
            // Reads the fields when it runs, so it restores whatever content was set last.
            floatingView?.let { setContent(it, contentType, contentData) }
        }
        feedbackRunnable = restore
        mainHandler.postDelayed(restore, durationMs)
    }

    private fun cancelTransientFeedback() {
        feedbackRunnable?.let(mainHandler::removeCallbacks)
        feedbackRunnable = null
    }

    /**
     * Background and window corners come from the per-corner radii, falling back to cornerRadius;
     * the image is clipped with imageCornerRadius.
     */
    private fun setContent(view: LinearLayout, contentType: String, contentData: Map<String, Any?>) {
        // Any missing radius or size key falls back to a default here, such as 16 for
        // cornerRadius.
        val cornerRadius = number(contentData, "cornerRadius") ?: 16f
        val background = GradientDrawable()
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. It
        // accepts #RRGGBB and #AARRGGBB.
        background.setColor(Color.parseColor(contentData["backgroundColor"] as? String ?: "#80000000"))
        val topLeft = number(contentData, "cornerTopLeftRadius") ?: cornerRadius
        val topRight = number(contentData, "cornerTopRightRadius") ?: cornerRadius
        val bottomRight = number(contentData, "cornerBottomRightRadius") ?: cornerRadius
        val bottomLeft = number(contentData, "cornerBottomLeftRadius") ?: cornerRadius
        // cornerRadii takes an x and a y radius per corner, in the order top-left, top-right,
        // bottom-right, bottom-left. For example, cornerRadius 16 with cornerTopLeftRadius 0 gives
        // {0,0,16,16,16,16,16,16}.
        background.cornerRadii = floatArrayOf(
            topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft
        )
        view.background = background
        // The padding is truncated to whole pixels and applied on all four sides.
        val padding = number(contentData, "padding")?.toInt() ?: 0
        view.setPadding(padding, padding, padding, padding)
        // Every rebuild drops the previous child, including a video that is playing or an image
        // that is still loading.
        view.removeAllViews()

        // Any type other than image or video, including "text", gets a text view.
        val content: View = when (contentType) {
            "image" -> createImageView(contentData, number(contentData, "imageCornerRadius") ?: cornerRadius)
            "video" -> createVideoView(contentData, cornerRadius)
            else -> createTextView(contentData)
        }
        view.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun createTextView(contentData: Map<String, Any?>): TextView {
        val textView = TextView(this)
        textView.text = contentData["text"] as? String ?: "Floating Window"
        // The Kotlin textSize setter calls setTextSize(float), which treats the value as sp.
        textView.textSize = number(contentData, "textSize") ?: 16f
        textView.setTextColor(Color.parseColor(contentData["textColor"] as? String ?: "#FFFFFF"))
        textView.gravity = Gravity.CENTER
        return textView
    }

    private fun createImageView(contentData: Map<String, Any?>, cornerRadius: Float): ImageView {
        val imageView = ImageView(this)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        applyRoundedCornersToView(imageView, cornerRadius)
        val imageUrl = contentData["imageUrl"] as? String
        val resourceId = contentData["resourceId"] as? Number
        // imageUrl takes precedence over resourceId, and an empty imageUrl counts as absent.
        if (!imageUrl.isNullOrEmpty()) {
            // 网络图片在后台线程加载，本地路径（可带 file://）直接解码；失败时显示灰色底。
            thread {
                val bitmap = try {
                    if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                        val connection = URL(imageUrl).openConnection()
                        // A network image waits at most 5 s to connect and 10 s to read before the
                        // error path shows the grey background.
                        connection.connectTimeout = 5000
                        connection.readTimeout = 10000
                        connection.getInputStream().use { BitmapFactory.decodeStream(it) }
                    } else {
                        BitmapFactory.decodeFile(imageUrl.removePrefix("file://"))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to load image: $imageUrl", e)
                    null
                }
                // The bitmap is applied on the main thread. If the content was rebuilt meanwhile,
                // it lands on a view that is no longer shown.
                mainHandler.post {
                    if (bitmap != null) imageView.setImageBitmap(bitmap) else imageView.setBackgroundColor(Color.LTGRAY)
                }
            }
        } else if (resourceId != null) {
            imageView.setImageResource(resourceId.toInt())
        } else {
            imageView.setBackgroundColor(Color.LTGRAY)
        }
        return imageView
    }

    private fun createVideoView(contentData: Map<String, Any?>, cornerRadius: Float): VideoView {
        val videoView = VideoView(this)
        applyRoundedCornersToView(videoView, cornerRadius)
        val videoUrl = contentData["videoUrl"] as? String
        // Without a videoUrl the view stays empty.
        if (videoUrl != null) {
            videoView.setVideoURI(Uri.parse(videoUrl))
            videoView.start()
        }
        return videoView
    }

    private fun applyRoundedCornersToView(view: View, cornerRadius: Float) {
        view.clipToOutline = true
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The rounded outline is skipped until the view has a size.
                if (view.width > 0 && view.height > 0) {
                    outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
                }
            }
        }
    }

    /**
     * Accepts any Number, such as Int or Double, as a float. A missing key or a non-number gives
     * null, so the caller's default applies.
     */
    private fun number(contentData: Map<String, Any?>, key: String): Float? {
        return (contentData[key] as? Number)?.toFloat()
    }

    private fun getScreenWidth(): Int {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager?.defaultDisplay?.getMetrics(metrics)
        // Returns 0 when there is no window manager.
        return metrics.widthPixels
    }

    /**
     * Drag and tap are told apart as in InAppFloatingWindow: a move past 10 px is a drag.
     */
    private inner class FloatingTouchListener : View.OnTouchListener {
        /**
         * The window position and the raw finger position captured at ACTION_DOWN; each move is
         * applied as an offset from them.
         */
        private var initialX = 0
        private var initialY = 0
        private var initialTouchX = 0f
        private var initialTouchY = 0f
        private var isDragging = false
        private val DRAG_THRESHOLD = 10f

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // While no window is shown, events are not consumed.
            val currentParams = params ?: return false
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = currentParams.x
                    initialY = currentParams.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    isDragging = false
                    touchDownInterceptor?.invoke()
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - initialTouchX
                    val dy = event.rawY - initialTouchY
                    // Once the threshold is crossed, isDragging stays true until UP or CANCEL, so
                    // small moves after that still follow the finger. For example, a press at rawX
                    // 100 that moves to 105 is still a tap, while a move to 111 is a drag. When
                    // draggable is false the window never moves and every release counts as a
                    // click.
                    if (draggable && (isDragging || Math.abs(dx) > DRAG_THRESHOLD || Math.abs(dy) > DRAG_THRESHOLD)) {
                        isDragging = true
                        // The new position is the start position plus the finger offset, truncated
                        // to int: x 40 with dx 25.6 gives 65.
                        currentParams.x = (initialX + dx).toInt()
                        currentParams.y = (initialY + dy).toInt()
                        windowManager?.updateViewLayout(v, currentParams)
                        dragMoveInterceptor?.invoke(
                            currentParams.x, currentParams.y, currentParams.width, currentParams.height, getScreenWidth()
                        )
                    }
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    if (isDragging) {
                        isDragging = false
                        val screenWidth = getScreenWidth()
                        val handled = dragEndInterceptor?.invoke(
                            currentParams.x, currentParams.y, currentParams.width, currentParams.height, screenWidth
                        ) ?: false
                        if (!handled) {
                            // 未被接管时吸附到最近的屏幕左右边缘。
                            val toLeft = currentParams.x + currentParams.width / 2 < screenWidth / 2
                            // coerceAtLeast keeps x at 0 or more when the window is wider than the
                            // screen.
                            currentParams.x = if (toLeft) 0 else (screenWidth - currentParams.width).coerceAtLeast(0)
                            windowManager?.updateViewLayout(v, currentParams)
                        }
                    } else {
                        // 没有设置点击监听时，点击悬浮窗把应用带回前台。
                        val listener = clickListener
                        if (listener != null) {
                            listener()
                        } else {
                            Hybrid.launchAppToForeground(this@FloatingWindowService)
                        }
                    }
                    return true
                }
                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled gesture ends the drag without a snap or a click.
                    isDragging = false
                    touchCancelInterceptor?.invoke()
                    return true
                }
            }
            // Other actions, such as a second pointer going down, are not consumed.
            return false
        }
    }

    companion object {
        private const val CHANNEL_ID = "tsw_floating_window"
        private const val NOTIFICATION_ID = 19132

        private var instance: FloatingWindowService? = null
        private var notificationTitle: String = "截图悬浮窗运行中"
        /**
         * The texts are kept in the companion so they can be set before the service exists. They
         * take effect on the next ensureOverlayForeground call.
         */
        private var notificationSubtitle: String = "正在后台保持截图悬浮窗服务"

        fun getInstance(): FloatingWindowService? = instance

        fun configureScreenshotNotification(title: String, subtitle: String) {
            notificationTitle = title
            notificationSubtitle = subtitle
        }
    }
}
