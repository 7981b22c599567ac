package uts.sdk.modules.tswFloatingUts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import io.dcloud.uts.UTSJSONObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Keeps the screen-capture grant and the upload config, takes one frame of the screen through
 * MediaProjection and posts it as multipart/form-data. Like Hybrid, all state is process-wide.
 */
object ScreenshotUploadManager {
    private const val TAG = "ScreenshotUploadManager"

    // 截图授权结果：一个授权结果只能创建一次 MediaProjection，用过即作废
    @Volatile private var permissionData: Intent? = null
    // 授权前点击了悬浮窗，授权后需要继续截图
    @Volatile private var pendingCaptureAfterPermissionGrant = false

    // 上传配置
    @Volatile private var uploadUrl = ""
    @Volatile private var authorization = ""
    @Volatile private var fileField = "file"
    @Volatile private var bookId: Int? = null

    @Volatile private var lastUploadResult: Map<String, Any?>? = null

    /**
     * The projection, its display and its reader are made once and kept until the projection
     * stops: on API 34+ a projection allows only one createVirtualDisplay. They are touched only
     * on the worker thread.
     */
    @Volatile private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    /**
     * Frames are drained as they arrive and the newest stays open, so a capture never waits for
     * the screen to change and never reads a stale queued frame.
     */
    private var latestImage: Image? = null
    private var captureRequested = false

    private val workerHandler: Handler by lazy {
        Handler(HandlerThread("ScreenshotUpload").apply { start() }.looper)
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val httpClient: OkHttpClient by lazy { OkHttpClient() }

    /**
     * Keeps a granted result (RESULT_OK with data) and answers whether it was granted. A new grant
     * replaces the projection made from an older one.
     */
    fun saveScreenshotPermission(resultCode: Int, data: Intent?): Boolean {
        if (resultCode != Activity.RESULT_OK || data == null) {
            Log.w(TAG, "Screenshot permission denied, resultCode: $resultCode")
            return false
        }
        workerHandler.post { releaseProjection() }
        permissionData = data
        Log.d(TAG, "Screenshot permission saved")
        return true
    }

    fun hasScreenshotPermission(): Boolean = permissionData != null || mediaProjection != null

    fun markPendingCaptureAfterPermissionGrant() { pendingCaptureAfterPermissionGrant = true }

    fun clearPendingCaptureAfterPermissionGrant() { pendingCaptureAfterPermissionGrant = false }

    /**
     * Runs the capture that waited for the grant. Returns false when none waits.
     */
    fun continuePendingCaptureAfterPermissionGrant(context: Context): Boolean {
        if (!pendingCaptureAfterPermissionGrant) {
            return false
        }
        pendingCaptureAfterPermissionGrant = false
        captureAndUpload(context)
        return true
    }

    fun configureUpload(uploadUrl: String, authorization: String, fileField: String, bookId: Int?) {
        this.uploadUrl = uploadUrl
        this.authorization = authorization
        this.fileField = fileField
        this.bookId = bookId
        Log.d(TAG, "Screenshot upload configured: $uploadUrl")
    }

    fun hasUploadConfig(): Boolean = uploadUrl.isNotEmpty() && authorization.isNotEmpty()

    /**
     * Makes the projection, its VirtualDisplay and ImageReader ahead of the capture, so the next
     * tap finds a frame ready.
     */
    fun warmUp(context: Context) {
        if (!hasScreenshotPermission()) {
            return
        }
        // API 34+: the service must run in the foreground with type mediaProjection before the
        // projection is made.
        FloatingWindowService.getInstance()?.ensureOverlayForeground()
        workerHandler.post { prepareProjection(context) }
    }

    /**
     * Takes one frame of the screen and uploads it off the main thread. The outcome is kept for
     * getLastUploadResult and shown on the floating window.
     */
    fun captureAndUpload(context: Context) {
        if (!hasUploadConfig()) {
            showFeedback("截图上传未配置")
            return
        }
        FloatingWindowService.getInstance()?.ensureOverlayForeground()
        workerHandler.post {
            if (!prepareProjection(context)) {
                finishUpload(null, null, "Screen capture is not available")
                return@post
            }
            val image = latestImage
            if (image != null) {
                upload(image)
            } else {
                // Right after the display is made there is no frame yet: the first one is taken
                // as it arrives.
                captureRequested = true
            }
        }
    }

    /**
     * The result is available once an upload has finished, with what the server answered or the
     * error; before any, only available = false.
     */
    fun getLastUploadResult(): UTSJSONObject {
        return (lastUploadResult ?: mapOf("available" to false)).toJSON()
    }

    fun clearLastUploadResult() { lastUploadResult = null }

    /**
     * Worker thread. Returns true when the display is running. The kept grant is used up here, so
     * a failure drops it and the next tap asks for permission again.
     */
    private fun prepareProjection(context: Context): Boolean {
        if (virtualDisplay != null) {
            return true
        }
        val data = permissionData ?: return false
        permissionData = null
        try {
            val projectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val projection = projectionManager.getMediaProjection(Activity.RESULT_OK, data)
            mediaProjection = projection
            // API 34+ requires a registered callback before createVirtualDisplay. When the user or
            // the system stops the projection it is dropped as well.
            projection.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    Log.d(TAG, "Media projection stopped")
                    releaseProjection()
                }
            }, workerHandler)

            val metrics = DisplayMetrics()
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
            val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
            reader.setOnImageAvailableListener(::onImageAvailable, workerHandler)
            imageReader = reader
            virtualDisplay = projection.createVirtualDisplay(
                "tsw-screenshot", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, workerHandler
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start screen capture", e)
        }
        if (virtualDisplay == null) {
            releaseProjection()
            return false
        }
        Log.d(TAG, "Screen capture display ready")
        return true
    }

    private fun onImageAvailable(reader: ImageReader) {
        val image = reader.acquireLatestImage() ?: return
        latestImage?.close()
        latestImage = image
        if (captureRequested) {
            captureRequested = false
            upload(image)
        }
    }

    private fun upload(image: Image) {
        try {
            val bytes = encodePng(image)
            val file = bytes.toRequestBody("image/png".toMediaType())
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(fileField, "screenshot_${System.currentTimeMillis()}.png", file)
            bookId?.let { body.addFormDataPart("bookId", it.toString()) }
            val request = Request.Builder()
                .url(uploadUrl)
                .header("Authorization", authorization)
                .post(body.build())
                .build()
            Log.d(TAG, "Uploading screenshot, ${bytes.size} bytes")
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Screenshot upload failed", e)
                    finishUpload(null, null, e.toString())
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use { finishUpload(it.code, it.body.string(), null) }
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Screenshot capture failed", e)
            finishUpload(null, null, e.toString())
        }
    }

    /**
     * Rows of the RGBA plane may be padded past the image width; the bitmap takes the padded
     * width and is then cropped. The buffer is rewound because a kept frame may be encoded again.
     */
    private fun encodePng(image: Image): ByteArray {
        val plane = image.planes[0]
        val rowPixels = plane.rowStride / plane.pixelStride
        val padded = Bitmap.createBitmap(rowPixels, image.height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(plane.buffer.rewind())
        val bitmap = Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    private fun finishUpload(statusCode: Int?, body: String?, error: String?) {
        val success = error == null && statusCode != null && statusCode in 200..299
        lastUploadResult = mapOf(
            "available" to true,
            "success" to success,
            "statusCode" to statusCode,
            "data" to body,
            "errMsg" to error
        )
        Log.d(TAG, "Screenshot upload finished: success=$success, statusCode=$statusCode")
        showFeedback(if (success) "截图上传成功" else "截图上传失败")
    }

    private fun showFeedback(text: String) {
        mainHandler.post {
            FloatingWindowService.getInstance()?.showTransientFeedback(text, 1800)
        }
    }

    /**
     * Worker thread. A capture still waiting for a frame is reported as failed.
     */
    private fun releaseProjection() {
        if (captureRequested) {
            captureRequested = false
            finishUpload(null, null, "Media projection stopped")
        }
        latestImage?.close()
        latestImage = null
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
        mediaProjection?.let {
            mediaProjection = null
            it.stop()
        }
    }
}
