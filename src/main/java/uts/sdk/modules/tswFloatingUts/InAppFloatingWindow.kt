/*
 * Shows one view in an app-level window added through WindowManager, filled with text, an image or
 * a video, with rounded corners, tap handling and optional dragging. Callers pass sizes and
 * positions in dp to showFloatingWindow, which converts them to pixels, tears down any previous
 * view, builds a new LinearLayout holding one child and adds it with layout params anchored at the
 * top-left. The view, the window manager and the layout params are shared fields that dragging,
 * simulateDragToPosition and edge alignment read and change, so those only have an effect after a
 * show has succeeded. Child views and image results are handed over through View.post, and network
 * images are fetched on a background thread before being posted back. Drag end positions are
 * converted back to dp before they reach the listener.
 */
package uts.sdk.modules.tswFloatingUts

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import java.io.InputStream
import java.net.URL
import kotlin.concurrent.thread

/**
 * Tracks its current floating view through the floatingView field; the context supplies screen
 * density, system services and view creation, and an Activity context also enables the retry in
 * performAutoAlignment.
 */
class InAppFloatingWindow(private val context: Context) {
    private val TAG = "InAppFloatingWindow"

    /**
     * Assigned in addFloatingWindow and never reset, so it stays set after the view has been
     * removed.
     */
    private var windowManager: WindowManager? = null
    /**
     * Root view of the window; it is set to null only after removeView returns normally.
     */
    private var floatingView: LinearLayout? = null
    /**
     * The same instance passed to WindowManager; dragging, simulated drags and edge alignment
     * change its x and y in pixels and then call updateViewLayout with this object.
     */
    private var params: WindowManager.LayoutParams? = null
    /**
     * Called from the container's click listener and, when dragging is enabled, from the touch
     * listener on a release that stayed under the drag threshold.
     */
    private var clickListener: (() -> Unit)? = null
    /**
     * Receives the final position in dp, not the pixel values stored in params.
     */
    private var dragEndListener: ((Int, Int) -> Unit)? = null

    /**
     * Width, height and position hold pixel values once showFloatingWindow has converted them;
     * addFloatingWindow copies them into params.
     */
    private var width: Int = 200
    private var height: Int = 100
    private var x: Int = 100
    private var y: Int = 200
    /**
     * Read by createFloatingView and updateFloatingView, so it must be assigned before either of
     * them runs.
     */
    private var draggable: Boolean = true
    private var contentType: String = "text"

    /**
     * 设置拖拽结束监听器
     */
    fun setDragEndListener(listener: ((Int, Int) -> Unit)?) {
        this.dragEndListener = listener
    }

    /**
     * 将dp值转换为px值
     */
    private fun dpToPx(dp: Int): Int {
        // Adding 0.5 before truncation rounds to the nearest pixel: with density 2.75, 100 dp
        // gives 275.5, which becomes 275 px.
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    /**
     * 显示悬浮窗
     */
    fun showFloatingWindow(
        width: Int,
        height: Int,
        x: Int,
        y: Int,
        draggable: Boolean,
        contentType: String,
        contentData: Map<String, Any?>
    ) {
        // 保存参数，转换dp到px
        this.width = dpToPx(width)
        // The parameters shadow the fields, hence the explicit this; after this point all window
        // math works in pixels.
        this.height = dpToPx(height)
        this.x = dpToPx(x)
        this.y = dpToPx(y)
        // Stored before createFloatingView runs, because that method decides from this field
        // whether to attach the drag listener.
        this.draggable = draggable
        // The old view has to be removed before createFloatingView, since that call overwrites the
        // floatingView field and the previous view could then no longer be passed to removeView.
        this.contentType = contentType

        // 如果已经显示，先移除
        removeFloatingWindow()

        // 创建悬浮窗视图
        createFloatingView(contentType, contentData)

        // 添加窗口
        addFloatingWindow()
    }

    /**
     * 隐藏悬浮窗
     */
    fun hideFloatingWindow() {
        // Hiding detaches the view from the window manager entirely; a later show builds a new
        // view instead of reusing the old one.
        removeFloatingWindow()
    }

    /**
     * 模拟拖拽到指定位置
     */
    fun simulateDragToPosition(x: Int, y: Int) {
        // Takes positions in dp, like showFloatingWindow, and converts them before the posted
        // update.
        try {
            // 检查必要的对象是否存在
            val currentParams = params
            val currentWindowManager = windowManager
            val currentFloatingView = floatingView
            
            // 确保所有依赖对象都存在
            if (currentParams == null || currentWindowManager == null || currentFloatingView == null) {
                Log.w(TAG, "Cannot simulate drag: required objects are null")
                return
            }
            
            // 将dp值转换为px值
            val pxX = dpToPx(x)
            // The params change and updateViewLayout run later in the posted block, so this method
            // returns first; the outer try only covers scheduling the block.
            val pxY = dpToPx(y)
            
            // 确保在主线程中执行所有View操作
            currentFloatingView.post {
                // 更新位置参数
                currentParams.x = pxX
                currentParams.y = pxY
                
                // 更新窗口位置，添加完整的错误处理
                try {
                    // Example: x = 50 dp at density 2 sets params.x to 100 px from the left edge,
                    // because the window gravity is START|TOP.
                    currentWindowManager.updateViewLayout(currentFloatingView, currentParams)
                    // 强制刷新视图
                    currentFloatingView.invalidate()
                    // The log shows the dp arguments, not the pixel values that were applied.
                    Log.d(TAG, "Successfully updated floating window position to: ($x, $y)")
                } catch (e: Exception) {
                    // 捕获并记录WindowManager相关的异常，避免崩溃
                    Log.e(TAG, "Failed to update view layout in simulate drag: ${e.javaClass.simpleName}", e)
                }
            }
        } catch (e: Exception) {
            // 捕获所有可能的异常，确保程序不会崩溃
            Log.e(TAG, "Error simulating drag to position", e)
        }
    }

    /**
     * 设置点击监听器
     */
    fun setClickListener(listener: () -> Unit) {
        // A new listener takes effect at once, because both click paths read the field only when
        // they fire.
        clickListener = listener
        Log.d(TAG, "In-app floating window click listener set")
    }

    /**
     * 创建悬浮窗视图
     */
    private fun createFloatingView(contentType: String, contentData: Map<String, Any?>) {
        // A fresh container is built on every call; nothing from a previous view is carried over.
        floatingView = LinearLayout(context)
        floatingView!!.orientation = LinearLayout.VERTICAL
        floatingView!!.gravity = Gravity.CENTER

        // 设置背景
        val backgroundColor = contentData["backgroundColor"] as? String ?: "#80000000"
        // Any Number type is accepted through toFloat, and the radius is used as pixels with no dp
        // conversion.
        val cornerRadius = (contentData["cornerRadius"] as? Number)?.toFloat() ?: 16f

        val roundedCornersDrawable = GradientDrawable()
        roundedCornersDrawable.setColor(Color.parseColor(backgroundColor))
        roundedCornersDrawable.cornerRadius = cornerRadius

        // The drawable rounds the container's fill, while each child clips itself through its own
        // outline; a contentType other than the three known strings falls back to a text view.
        floatingView!!.background = roundedCornersDrawable

        // 根据内容类型创建内容
        when (contentType) {
            "text" -> createTextView(contentData)
            "image" -> createImageView(contentData)
            "video" -> createVideoView(contentData)
            else -> createTextView(contentData)
        }

        // 设置点击事件
        floatingView!!.setOnClickListener {
            Log.d(TAG, "Floating window onClick listener triggered")
            clickListener?.invoke()
        }

        // 设置拖拽
        if (draggable) {
            // The drag listener tells taps from drags with a movement threshold and calls the
            // click listener itself on a tap.
            setDraggable()
        }
    }

    /**
     * 创建文本视图
     */
    private fun createTextView(contentData: Map<String, Any?>) {
        val textView = TextView(context)
        // Missing or wrongly typed entries fall back to the defaults through the as? casts;
        // TextView.textSize is interpreted in sp.
        textView.text = contentData["text"] as? String ?: "In-App Floating Window"
        textView.textSize = (contentData["textSize"] as? Number)?.toFloat() ?: 16f
        textView.setTextColor(Color.parseColor(contentData["textColor"] as? String ?: "#FFFFFF"))
        textView.gravity = Gravity.CENTER
        
        // 获取圆角半径 - 确保所有视图类型都能正确处理
        val cornerRadius = (contentData["cornerRadius"] as? Number)?.toFloat() ?: 16f

        // 在主线程中执行视图操作
        textView.post {
            // Posting delays installation of the outline provider until the view is attached; the
            // provider reads the view's size only when the framework builds the outline.
            applyRoundedCornersToView(textView, cornerRadius)
        }

        // 在主线程中执行视图添加操作
        floatingView?.post {
            // The container is not attached yet at this point, so post holds the addView until
            // addFloatingWindow has put the container in the window.
            floatingView?.addView(textView)
        }
    }

    /**
     * 创建图片视图
     */
    private fun createImageView(contentData: Map<String, Any?>) {
        val imageView = ImageView(context)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        
        // 在主线程中执行视图操作
        imageView.post {
            // Layout params and scale type are set in posted work, so they apply once the image
            // view is attached; FIT_CENTER keeps the image's aspect ratio inside the bounds.
            imageView.layoutParams = layoutParams
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        
        // 打印ContentData内容用于调试
        Log.d(TAG, "ContentData for image view: $contentData")
        
        // 获取圆角半径 - 确保所有视图类型都能正确处理
        val cornerRadius = (contentData["cornerRadius"] as? Number)?.toFloat() ?: 16f
        
        // 优先检查imageUrl参数（支持网络图片和本地文件路径）
        val imageUrl = contentData["imageUrl"] as? String
        Log.d(TAG, "Image URL from contentData: $imageUrl")
        // Source priority: a non-empty imageUrl comes first, then resourceId, then a light-gray
        // placeholder; an empty string counts as missing.
        if (!imageUrl.isNullOrEmpty()) {
            // 根据URL类型加载不同来源图片
            if (isRemoteImagePath(imageUrl)) {
                Log.d(TAG, "Loading network image: $imageUrl")
                loadNetworkImage(imageView, imageUrl, cornerRadius)
            } else {
                Log.d(TAG, "Loading local image: $imageUrl")
                // Any scheme other than http or https, and any bare path, goes to the file
                // decoder.
                loadLocalImage(imageView, imageUrl, cornerRadius)
            }
        } else {
            Log.d(TAG, "No valid image URL found, checking resourceId")
            // 检查是否提供了resourceId
            val resourceId = contentData["resourceId"] as? Number
            // toInt narrows the number, so a floating value such as 12.7 becomes resource id 12.
            if (resourceId != null) {
                Log.d(TAG, "Loading resource image with ID: ${resourceId.toInt()}")
                // 在主线程中执行视图操作
                imageView.post {
                    imageView.setImageResource(resourceId.toInt())
                    applyRoundedCornersToView(imageView, cornerRadius)
                }
            } else {
                // 如果都没有提供，创建一个默认的灰色方块
                Log.d(TAG, "No resourceId found, setting default gray background")
                imageView.post {
                    imageView.setBackgroundColor(Color.LTGRAY)
                    applyRoundedCornersToView(imageView, cornerRadius)
                }
            }
        }
        
        // 在主线程中执行视图添加操作
        floatingView?.post {
            floatingView?.addView(imageView)
        }
    }

    /**
     * Only these two lowercase prefixes count as remote, because startsWith is case-sensitive.
     */
    private fun isRemoteImagePath(imagePath: String): Boolean {
        return imagePath.startsWith("http://") || imagePath.startsWith("https://")
    }

    private fun normalizeLocalImagePath(imagePath: String): String {
        return if (imagePath.startsWith("file://")) {
            imagePath.removePrefix("file://")
        } else {
            imagePath
        }
    }

    private fun loadLocalImage(imageView: ImageView, imagePath: String, cornerRadius: Float) {
        val normalizedPath = normalizeLocalImagePath(imagePath)
        // Decoding runs synchronously on the calling thread; decodeFile returns null for a missing
        // or undecodable file, which leads to the gray placeholder instead of an exception.
        val bitmap = BitmapFactory.decodeFile(normalizedPath)

        // Only the view update is posted, which keeps it on the view's thread.
        imageView.post {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
                applyRoundedCornersToView(imageView, cornerRadius)
            } else {
                Log.e(TAG, "Failed to decode local image from path: $normalizedPath")
                imageView.setBackgroundColor(Color.LTGRAY)
                applyRoundedCornersToView(imageView, cornerRadius)
            }
        }
    }

    /**
     * 加载网络图片
     */
    private fun loadNetworkImage(imageView: ImageView, imageUrl: String, cornerRadius: Float) {
        Log.d(TAG, "Attempting to load image from URL: $imageUrl")
        // Covers direct calls; createImageView only sends non-empty URLs here.
        if (imageUrl.isEmpty()) {
            Log.e(TAG, "Image URL is empty")
            imageView.post {
                imageView.setBackgroundColor(Color.LTGRAY)
                applyRoundedCornersToView(imageView, cornerRadius)
            }
            return
        }
        
        // 使用线程异步加载，避免在主线程中执行网络请求
        thread {
            // Each call starts a new thread, because network access on the main thread throws
            // NetworkOnMainThreadException.
            try {
                // 创建URL连接
                Log.d(TAG, "Opening connection to image URL")
                val connection = URL(imageUrl).openConnection()
                // Timeouts are in milliseconds, 5 s to connect and 10 s to read; going over either
                // one throws, and the catch then shows the gray placeholder.
                connection.connectTimeout = 5000
                connection.readTimeout = 10000
                
                val inputStream: InputStream = connection.getInputStream()
                Log.d(TAG, "Successfully opened input stream")
                // use closes the stream even if decoding throws; decodeStream returns null when
                // the data is not a supported image.
                val bitmap: Bitmap? = inputStream.use { BitmapFactory.decodeStream(it) }
                Log.d(TAG, "Bitmap decoding completed, bitmap is null: ${bitmap == null}")
                
                // 在主线程中更新UI
                imageView.post {
                    // The result goes back through imageView.post because the view may only be
                    // changed on its owning thread.
                    if (bitmap != null) {
                        Log.d(TAG, "Setting bitmap to ImageView")
                        imageView.setImageBitmap(bitmap)
                        applyRoundedCornersToView(imageView, cornerRadius)
                    } else {
                        Log.e(TAG, "Failed to decode bitmap from URL: $imageUrl")
                        imageView.setBackgroundColor(Color.LTGRAY)
                        applyRoundedCornersToView(imageView, cornerRadius)
                    }
                }
            } catch (e: Exception) {
                // 在主线程中处理错误
                Log.e(TAG, "Failed to load image from URL: $imageUrl", e)
                // Any exception, including a malformed URL or an HTTP error, ends in the same gray
                // placeholder.
                imageView.post {
                    imageView.setBackgroundColor(Color.LTGRAY)
                    applyRoundedCornersToView(imageView, cornerRadius)
                }
            }
        }
    }
    
    /**
     * 为视图应用圆角（使用Outline方法，确保所有视图类型都能正确工作）
     */
    private fun applyRoundedCornersToView(view: View, cornerRadius: Float) {
        // 确保clipToOutline被设置为true，这是圆角生效的关键
        view.clipToOutline = true
        
        // 为所有视图类型设置相同的OutlineProvider，确保一致性
        view.outlineProvider = object : ViewOutlineProvider() {
            // Called by the framework each time the outline is rebuilt; before layout the width
            // falls back to the measured size, and if both are zero the outline is left unset.
            override fun getOutline(view: View, outline: Outline) {
                // 确保使用正确的宽度和高度，处理视图尚未测量的情况
                val width = if (view.width > 0) view.width else view.measuredWidth
                val height = if (view.height > 0) view.height else view.measuredHeight
                
                if (width > 0 && height > 0) {
                    // Example: a 275 x 137 px view with radius 16 gets a rounded rect from (0,0)
                    // to (275,137).
                    outline.setRoundRect(0, 0, width, height, cornerRadius)
                }
            }
        }
    }

    /**
     * 创建视频视图
     */
    private fun createVideoView(contentData: Map<String, Any?>) {
        // 使用VideoView播放视频
        val videoView = VideoView(context)
        val videoUrl = contentData["videoUrl"] as? String

        // Without a videoUrl the VideoView is still added, but nothing is loaded or started.
        if (videoUrl != null) {
            // 在主线程中执行视图操作
            videoView.post {
                // Uri.parse does not validate the string.
                videoView.setVideoURI(Uri.parse(videoUrl))
                videoView.start()
            }
        }

        // 获取圆角半径 - 确保所有视图类型都能正确处理
        val cornerRadius = (contentData["cornerRadius"] as? Number)?.toFloat() ?: 16f
        
        // 应用圆角（使用统一的方法）
        videoView.post {
            applyRoundedCornersToView(videoView, cornerRadius)
        }

        // 在主线程中执行视图添加操作
        floatingView?.post {
            // The add is deferred the same way as for text, until the container is attached.
            floatingView?.addView(videoView)
        }
    }

    /**
     * 设置拖拽功能
     */
    private fun setDraggable() {
        // 检查floatingView是否为null
        if (floatingView == null) {
            // Guards calls made before a container exists.
            Log.w(TAG, "Cannot set draggable: floatingView is null")
            return
        }
        
        // 使用更安全的方式设置触摸监听器
        floatingView!!.setOnTouchListener(object : View.OnTouchListener {
            // The gesture state lives in this anonymous listener, so each call to setDraggable
            // starts tracking from scratch.
            private var initialX: Int = 0
            private var initialY: Int = 0
            private var initialTouchX: Float = 0f
            private var initialTouchY: Float = 0f
            private var isDragging: Boolean = false
            // The threshold is in raw pixels, not dp, so on denser screens it covers less physical
            // distance.
            private val DRAG_THRESHOLD: Float = 10f // 拖动阈值

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    // Returning true on DOWN is what lets this listener receive the MOVE and UP
                    // events that follow; the start window position and the raw screen touch point
                    // are recorded here.
                    MotionEvent.ACTION_DOWN -> {
                        // 记录初始位置和触摸点
                        initialX = params?.x ?: 0
                        initialY = params?.y ?: 0
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY
                        isDragging = false
                        return true
                    }
                    // Movement is measured from the DOWN point in raw screen coordinates, which
                    // stay fixed while the window moves under the finger.
                    MotionEvent.ACTION_MOVE -> {
                        // 计算触摸移动距离
                        val dx = event.rawX - initialTouchX
                        val dy = event.rawY - initialTouchY
                        
                        // 检查是否超过拖动阈值
                        if (Math.abs(dx) > DRAG_THRESHOLD || Math.abs(dy) > DRAG_THRESHOLD) {
                            // Once either axis goes past 10 px, the gesture counts as a drag for
                            // the rest of this touch, even if the finger comes back.
                            isDragging = true
                            
                            // 检查params和windowManager是否为null
                            val currentParams = params
                            val currentWindowManager = windowManager
                            val currentFloatingView = floatingView
                            
                            if (currentParams != null && currentWindowManager != null && currentFloatingView != null) {
                                // Example: initialX 275, DOWN at rawX 300 and MOVE at rawX 350
                                // give dx 50 and params.x 325; toInt truncates any fractional
                                // offset.
                                currentParams.x = (initialX + dx).toInt()
                                currentParams.y = (initialY + dy).toInt()
                                try {
                                    currentWindowManager.updateViewLayout(currentFloatingView, currentParams)
                                } catch (e: Exception) {
                                    Log.e(TAG, "Failed to update view layout during drag", e)
                                }
                            }
                        }
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        // A release after a drag reports the position, and a release without one
                        // counts as a tap.
                        if (isDragging) {
                            isDragging = false
                            
                            // 拖拽结束，将像素转换回dp单位并通知外部更新位置
                            val currentX = params?.x ?: 0
                            val currentY = params?.y ?: 0
                            val density = context.resources.displayMetrics.density
                            // Example: params.x 325 at density 2.75 gives 118.18 + 0.5, which
                            // truncates to 118 dp.
                            val dpX = (currentX / density + 0.5f).toInt()
                            val dpY = (currentY / density + 0.5f).toInt()
                            Log.d(TAG, "Drag ended, notifying listener with position: ($dpX, $dpY)")
                            dragEndListener?.invoke(dpX, dpY)
                        } else {
                            // 如果没有发生拖动，触发点击事件
                            Log.d(TAG, "Touch event detected as click, invoking click listener")
                            clickListener?.invoke()
                        }
                        // Returning false on UP passes the event on to the view's own touch
                        // handling.
                        return false
                    }
                }
                return false
            }
        })
    }

    /**
     * 添加悬浮窗
     */
    private fun addFloatingWindow() {
        try {
            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            // A new params object is created on each add, and the drag and alignment code later
            // changes this same instance.
            params = WindowManager.LayoutParams().apply {
                width = this@InAppFloatingWindow.width
                height = this@InAppFloatingWindow.height
                x = this@InAppFloatingWindow.x
                y = this@InAppFloatingWindow.y
                // Both are application window types, not system overlay types.
                type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
                } else {
                    WindowManager.LayoutParams.TYPE_APPLICATION
                }
                format = PixelFormat.TRANSLUCENT
                // With START|TOP gravity, x and y are pixel offsets from the top-left corner,
                // which is what the drag and alignment math relies on.
                gravity = Gravity.START or Gravity.TOP
                // FLAG_NOT_FOCUSABLE sends key input such as the back key to the window
                // underneath; FLAG_LAYOUT_IN_SCREEN positions the window relative to the whole
                // screen.
                flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            }

            // Attaching the container releases the addView calls that the content builders posted
            // on it.
            windowManager?.addView(floatingView, params)
            Log.d(TAG, "In-app floating window added")
        } catch (e: Exception) {
            // Failures are only logged; the caller of showFloatingWindow gets no signal.
            Log.e(TAG, "Failed to add in-app floating window", e)
        }
    }

    /**
     * 更新悬浮窗内容
     */
    private fun updateFloatingView(contentType: String, contentData: Map<String, Any?>) {
        // 检查floatingView是否为null
        val currentFloatingView = floatingView
        // Rebuilds only the content inside the existing container and keeps its window, layout
        // params and background drawable.
        if (currentFloatingView != null) {
            // 清除现有内容
            currentFloatingView.removeAllViews()

            // 根据内容类型创建新内容
            when (contentType) {
                "text" -> createTextView(contentData)
                "image" -> createImageView(contentData)
                "video" -> createVideoView(contentData)
                else -> createTextView(contentData)
            }

            // 设置点击事件
            currentFloatingView.setOnClickListener {
                Log.d(TAG, "Floating window onClick listener triggered (update)")
                clickListener?.invoke()
            }

            // 设置拖拽
            if (draggable) {
                // setDraggable replaces the earlier touch listener, which resets the gesture
                // state.
                setDraggable()
            }
        }
    }

    /**
     * 自动吸附到屏幕边缘
     */
    private fun autoAlignToEdge() {
        // 检查必要的对象是否存在
        val currentParams = params
        val currentWindowManager = windowManager
        val currentFloatingView = floatingView
        
        // 确保所有依赖对象都存在
        if (currentParams == null || currentWindowManager == null || currentFloatingView == null) {
            Log.w(TAG, "Cannot auto align to edge: required objects are null")
            return
        }
        
        // 在主线程中执行所有UI操作
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // updateViewLayout has to run on the main thread, so callers on other threads are
            // redirected through a Handler on the main looper.
            performAutoAlignment(currentParams, currentWindowManager, currentFloatingView, context)
        } else {
            Handler(Looper.getMainLooper()).post { 
                performAutoAlignment(currentParams, currentWindowManager, currentFloatingView, context)
            }
        }
    }
    
    /**
     * 执行自动对齐操作
     */
    private fun performAutoAlignment(
        params: WindowManager.LayoutParams,
        windowManager: WindowManager,
        floatingView: View,
        context: Context
    ) {
        try {
            // 添加调试日志，确认方法在主线程中执行
            Log.d(TAG, "Executing auto alignment on thread: ${Thread.currentThread().name}, isMain: ${Looper.myLooper() == Looper.getMainLooper()}")
            
            // 获取屏幕尺寸
            val displayMetrics = DisplayMetrics()
            (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getMetrics(displayMetrics)
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels

            // 获取悬浮窗中心点
            val centerX = params.x + params.width / 2

            // 计算到屏幕边缘的距离
            val distanceToLeft = centerX
            val distanceToRight = screenWidth - centerX

            // Only the horizontal center decides the side, and a tie goes to the right. Example:
            // screen width 1080, params.x 700 and width 550 give center 975, left distance 975 and
            // right distance 105, so newX = 1080 - 550 - 10 = 520.
            Log.d(TAG, "Auto align to edge - centerX: $centerX, distanceToLeft: $distanceToLeft, distanceToRight: $distanceToRight")
            
            val newX: Int
            val newY: Int

            // 吸附到最近的边缘
            if (distanceToLeft < distanceToRight) {
                // 吸附到左边缘
                newX = EDGE_MARGIN
            } else {
                // 吸附到右边缘
                newX = screenWidth - params.width - EDGE_MARGIN
            }

            // 限制Y坐标在屏幕范围内
            newY = when {
                // The vertical position is clamped but not snapped: with screen height 2000, y
                // 1800 and height 275, the bottom edge at 2075 overflows, so y becomes 1725.
                params.y < 0 -> 0
                params.y + params.height > screenHeight -> screenHeight - params.height
                else -> params.y
            }

            // 更新参数
            params.x = newX
            // params is changed before the layout update, so it keeps the new values even if the
            // update fails.
            params.y = newY
            
            // 更新布局，附带错误处理和日志
            try {
                Log.d(TAG, "About to update view layout - thread: ${Thread.currentThread().name}")
                windowManager.updateViewLayout(floatingView, params)
                Log.d(TAG, "Successfully updated view layout - Floating window auto aligned to edge at position: ($newX, $newY)")
            } catch (e: Exception) {
                // The retry only happens with an Activity context and reuses the same params and
                // view.
                Log.e(TAG, "Failed to update view layout: ${e.javaClass.simpleName}", e)
                
                // 如果WindowManager调用失败，尝试通过Activity上下文执行UI更新
                if (context is Activity) {
                    // 使用Activity的runOnUiThread方法确保UI更新
                    context.runOnUiThread {
                        try {
                            windowManager.updateViewLayout(floatingView, params)
                            Log.d(TAG, "Successfully updated view layout via Activity.runOnUiThread")
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to update view layout even after retry: ${e.javaClass.simpleName}", e)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // 捕获所有可能的异常，确保即使出现错误也不会导致程序闪退
            Log.e(TAG, "Error during auto alignment process: ${e.javaClass.simpleName}", e)
        }
    }

    /**
     * 移除悬浮窗
     */
    private fun removeFloatingWindow() {
        try {
            // 检查floatingView是否存在且windowManager是否可用
            val currentFloatingView = floatingView
            // Removal needs both the view and the window manager; floatingView is cleared only
            // when removeView returns, so after an exception the field still holds the old view.
            if (currentFloatingView != null) {
                val currentWindowManager = windowManager
                if (currentWindowManager != null) {
                    currentWindowManager.removeView(currentFloatingView)
                    floatingView = null
                    Log.d(TAG, "In-app floating window removed")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove in-app floating window", e)
        }
    }

    companion object {
        /**
         * A margin in pixels, used without dp conversion.
         */
        private const val EDGE_MARGIN = 10 // 边缘间距
    }
}
