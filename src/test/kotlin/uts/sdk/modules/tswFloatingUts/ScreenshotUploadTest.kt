/*
 * Robolectric tests that drive the floating-window screenshot upload end to end: configuring and
 * enabling upload, showing the window, tapping it, answering the screen-capture permission through
 * an activity result, and checking the multipart POST that reaches a local MockWebServer. Three
 * shadows stand in for the capture hardware: the projection manager counts the projections it
 * hands out, the projection builds a virtual display and posts one frame to it, and each image
 * yields a zero-filled RGBA plane. The answers of every plug-in call collect in one list, read
 * newest first. ScreenshotUploadManager keeps static state, so tearDown resets its fields by
 * reflection after each test.
 */
package uts.sdk.modules.tswFloatingUts

import android.app.Activity
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.TimeUnit

// The screen is a device Robolectric has no shadow for; the shadows below stand in for it: the
// projection that mirrors it, and the pixels of its frame (Robolectric's ImageReader carries none).
private var projectionsMade = 0

/**
 * resultCode and data are ignored, so any answer handed in gets a projection; projectionsMade
 * counts the calls and is reset in setUp.
 */
@Implements(MediaProjectionManager::class)
class ScreenCaptureDevice {
    @Implementation
    fun getMediaProjection(resultCode: Int, data: Intent): MediaProjection {
        projectionsMade++
        return Shadow.newInstanceOf(MediaProjection::class.java)
    }
}

/** Mirrors the screen: one frame reaches the display's surface as soon as the display exists. */
@Implements(MediaProjection::class)
class ScreenProjection {
    /**
     * Empty, so the code under test can register its callback without a system service behind the
     * projection.
     */
    @Implementation
    fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {}

    @Implementation
    fun stop() {}

    @Implementation
    fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int,
        surface: Surface, callback: VirtualDisplay.Callback?, handler: Handler?
    ): VirtualDisplay {
        // DisplayManager's overload takes the surface before the flags; callback and handler are
        // not passed on.
        val display = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)!!
            .createVirtualDisplay(name, width, height, dpi, surface, flags)
        // Posting an empty canvas is what puts the one frame on the ImageReader's surface.
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
        return display
    }
}

/** The frame's RGBA pixels, as the display hands them to the ImageReader. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class ScreenFrame : ShadowImageReader.ShadowSurfaceImage() {
    /**
     * Builds one tightly packed plane per call: for a 1080×1920 image the row stride is 4320 and
     * the fresh direct buffer holds 8,294,400 bytes, all zero.
     */
    @Implementation
    fun getPlanes(): Array<Image.Plane> {
        val w = getWidth()
        val pixels = ByteBuffer.allocateDirect(w * getHeight() * 4)
        return arrayOf(object : Image.Plane() {
            override fun getRowStride() = w * 4
            override fun getPixelStride() = 4
            override fun getBuffer() = pixels
        })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreenCaptureDevice::class, ScreenProjection::class, ScreenFrame::class])
class ScreenshotUploadTest {
    private val server = MockWebServer()
    private lateinit var activity: Activity
    /**
     * Set only by showScreenshotWindow, so tearDown destroys the service only in tests that
     * created it.
     */
    private var service: ServiceController<FloatingWindowService>? = null
    private val results = ArrayList<TswFloatingUtsResult>()
    /**
     * Every plug-in call shares this callback, so results holds all answers in call order.
     */
    private val callback = UTSCallback { args -> results.add(args[0] as TswFloatingUtsResult) }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // Lets the floating window be shown instead of refused for lack of the overlay permission.
        ShadowSettings.setCanDrawOverlays(true)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        projectionsMade = 0
    }

    @After
    fun tearDown() {
        disableFloatingWindowScreenshotUploadByJs(null)
        service?.destroy()
        server.close()
        // The manager keeps its state for the process, as in the app: start each test afresh.
        mapOf(
            "permissionData" to null, "mediaProjection" to null, "virtualDisplay" to null, "imageReader" to null,
            "latestImage" to null, "lastUploadResult" to null, "pendingCaptureAfterPermissionGrant" to false,
            "uploadUrl" to "", "authorization" to ""
        ).forEach { (name, value) -> ReflectionHelpers.setStaticField(ScreenshotUploadManager::class.java, name, value) }
    }

    /**
     * The main looper is paused: idleFor advances its clock by ms and runs every task due by then;
     * with 0 only tasks already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Removes as well as returns, so successive calls walk back through older results; fails on an
     * empty list.
     */
    private fun last() = results.removeAt(results.size - 1)

    private fun errCode(result: TswFloatingUtsResult) = result.data["errCode"]

    private fun configure(url: String, token: String) = configureScreenshotUploadByJs(
        ScreenshotUploadOptionsJSONObject().apply {
            uploadUrl = url
            authorization = token
            fileField = "image"
            bookId = 7
        }, callback
    )

    private fun showScreenshotWindow() {
        configure("http://127.0.0.1:${server.port}/upload", "Bearer t0ken")
        enableFloatingWindowScreenshotUploadByJs(callback)
        service = Robolectric.buildService(FloatingWindowService::class.java).create()
        showFloatingWindowByJs(FloatingWindowOptionsJSONObject().apply {
            contentType = "text"
            contentData = ContentData(text = "截图")
        }, callback)
        // Lets tasks the window posts with a delay of up to 200 ms run before the answers are
        // checked.
        idle(200)
        // One success each from configure, enable and show, in that order; the list is then
        // cleared so each test sees only its own answers.
        assertEquals(listOf<Number>(0, 0, 0), results.map { it.code })
        results.clear()
    }

    private fun floatingWindow(): View =
        Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(WindowManager::class.java)).views.last()

    private fun tapWindow() {
        val view = floatingWindow()
        // Down and up at the same point 10 ms apart, with no move in between, make a tap rather
        // than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
        idle()
    }

    private fun answerPermission(resultCode: Int, data: Intent?): TswFloatingUtsResult {
        requestScreenshotPermissionByJs(callback)
        // The permission request must have started the screen-capture activity for result, with
        // the plug-in's request code.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SCREENSHOT_PERMISSION_REQUEST_CODE, request.requestCode)
        val capture = activity.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()
        assertEquals(capture.component, request.intent.component)
        // receiveResult calls HostActivity.onActivityResult, which hands the answer to every
        // UTSAndroid result listener.
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        idle()
        return last()
    }

    private fun awaitUpload(): TswFloatingUtsResult {
        val deadline = System.currentTimeMillis() + 10_000
        var result = getLastScreenshotUploadResultByJs()
        // Polls with real sleeps, not by idling the looper, until the stored result's code turns
        // 0, failing after 10 s.
        while (result.code != 0) {
            assertTrue("upload did not finish", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            result = getLastScreenshotUploadResultByJs()
        }
        // Afterwards the looper runs what was posted to it, such as the window's feedback text.
        idle()
        return result
    }

    @Test
    fun uploadNeedsAValidConfigFirst() {
        // Enabling before any configure, then a config with an empty url and one with an empty
        // authorization, all answer with the same errCode; with no upload done, the last result is
        // 9015010.
        enableFloatingWindowScreenshotUploadByJs(callback)
        configure("", "Bearer t0ken")
        configure("http://127.0.0.1:${server.port}/upload", "")
        assertEquals(listOf<Any?>(9015008, 9015008, 9015008), results.map(::errCode))
        assertEquals(9015010, errCode(getLastScreenshotUploadResultByJs()))
    }

    @Test
    fun tapWithoutPermissionAsksAndARefusalDropsThePendingCapture() {
        showScreenshotWindow()
        tapWindow()
        // The tap started an activity through the application, marked as coming from the floating
        // window.
        val launch = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertTrue(launch.getBooleanExtra("from_floating_window", false))

        // Refusing answers 9015007 and leaves no permission; continuing afterwards gives 9015005,
        // as the pending capture was dropped.
        assertEquals(9015007, errCode(answerPermission(Activity.RESULT_CANCELED, null)))
        assertFalse(checkScreenshotPermissionByJs())
        continuePendingScreenshotCaptureByJs(callback)
        assertEquals(9015005, errCode(last()))
    }

    @Test
    fun grantContinuesThePendingCaptureAndUploadsIt() {
        showScreenshotWindow()
        server.enqueue(MockResponse(code = 201, body = """{"id":42}"""))
        tapWindow()

        assertEquals(0, answerPermission(Activity.RESULT_OK, Intent()).code)
        assertTrue(checkScreenshotPermissionByJs())
        // The continue call answers 0 at once; the upload's own result comes later, so awaitUpload
        // waits for it.
        continuePendingScreenshotCaptureByJs(callback)
        assertEquals(0, last().code)
        val result = awaitUpload()
        assertEquals(201, result.data["statusCode"])
        assertEquals("""{"id":42}""", result.data["data"])
        val feedback = ArrayList<View>()
        floatingWindow().findViewsWithText(feedback, "截图上传成功", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, feedback.size)

        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("Bearer t0ken", request.headers["Authorization"])
        val body = request.body!!.string(Charsets.ISO_8859_1)
        assertTrue(body.contains("name=\"image\"; filename=\"screenshot_"))
        assertTrue(body.contains("\u0089PNG"))
        assertTrue(body.contains("name=\"bookId\"\r\n\r\n7\r\n"))
        // Clearing returns the last result to the same errCode as before any upload.
        clearLastScreenshotUploadResultByJs()
        assertEquals(9015010, errCode(getLastScreenshotUploadResultByJs()))
    }

    @Test
    fun armedWindowCapturesFromTheWarmedUpProjectionOnEachTap() {
        assertEquals(0, answerPermission(Activity.RESULT_OK, Intent()).code)
        showScreenshotWindow()
        repeat(2) { server.enqueue(MockResponse(code = 200)) }
        tapWindow()
        // The first tap sends nothing; the second and third each upload once.
        assertEquals(0, server.requestCount)

        tapWindow()
        awaitUpload()
        // Without clearing, the old result's code 0 would let the next awaitUpload return before
        // the new upload finished.
        clearLastScreenshotUploadResultByJs()
        tapWindow()
        awaitUpload()
        assertEquals(2, server.requestCount)
        // The grant makes one projection; it is kept for every later capture.
        assertEquals(1, projectionsMade)
    }
}
