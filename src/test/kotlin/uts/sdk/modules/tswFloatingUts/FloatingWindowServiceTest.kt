package uts.sdk.modules.tswFloatingUts

import android.app.Application
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FloatingWindowServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var service: ServiceController<FloatingWindowService>? = null
    private val results = ArrayList<TswFloatingUtsResult>()
    private val callback = UTSCallback { args -> results.add(args[0] as TswFloatingUtsResult) }

    @Before
    fun setUp() {
        Robolectric.buildActivity(HostActivity::class.java).setup()
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() {
        disableFloatingWindowScreenshotUploadByJs(null)
        clearPendingScreenshotCaptureByJs()
        hideFloatingWindowByJs(null)
        service?.destroy()
    }

    private fun options(
        text: String,
        contentType: String = "text",
        width: Number? = 300,
        height: Number? = 120
    ) = FloatingWindowOptionsJSONObject().apply {
        this.contentType = contentType
        this.contentData = ContentData(text = text, backgroundColor = "#336699", cornerRadius = 12.5)
        this.width = width
        this.height = height
        this.x = 40
        this.y = 80
    }

    /** Android's part: create the service Hybrid asked for, then let Hybrid's 100 ms post run. */
    private fun runStartedService() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(FloatingWindowService::class.java.name, intent.component!!.className)
        val controller = service ?: Robolectric.buildService(FloatingWindowService::class.java, intent).create()
        service = controller
        controller.withIntent(intent).startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun overlays(): List<View> {
        val windowManager = app.getSystemService(Context.WINDOW_SERVICE)
        return Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filter {
            (it.layoutParams as WindowManager.LayoutParams).type ==
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
    }

    private fun overlayText(view: View) = ((view as LinearLayout).getChildAt(0) as TextView).text.toString()

    private fun touch(view: View, vararg points: Pair<Int, Float>) {
        points.forEach { (action, x) ->
            val event = MotionEvent.obtain(0, 0, action, x, 50f, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    @Test
    fun showUpdateAndHideTheSystemWindow() {
        showFloatingWindowByJs(options("记一笔"), callback)
        runStartedService()

        assertEquals(0, results.single().code)
        assertTrue(isFloatingWindowShowingByJs())
        val view = overlays().single()
        val params = view.layoutParams as WindowManager.LayoutParams
        assertEquals(listOf(300, 120, 40, 80), listOf(params.width, params.height, params.x, params.y))
        assertEquals("记一笔", overlayText(view))

        updateFloatingWindowByJs(options("已更新", width = 200.9, height = 90), callback)
        runStartedService()

        assertEquals(true, results[1].data["rebuild"])
        val updated = overlays().single()
        assertEquals("已更新", overlayText(updated))
        assertEquals(200, (updated.layoutParams as WindowManager.LayoutParams).width)

        hideFloatingWindowByJs(callback)
        assertEquals(0, results[2].code)
        assertTrue(overlays().isEmpty())
        assertFalse(isFloatingWindowShowingByJs())
    }

    @Test
    fun withoutOverlayPermissionShowFailsAndOpensTheSettingsScreen() {
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(checkPermissionByJs())

        showFloatingWindowByJs(options("记一笔"), callback)

        assertEquals(9015004, results.single().data["errCode"])
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.action)
        assertEquals("package:com.tornenia.dakeaccount", request.dataString)
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(checkPermissionByJs())
    }

    @Test
    fun badOptionsFailInValidationOrder() {
        // The content type is checked before the size, the size before the text.
        showFloatingWindowByJs(options("", contentType = "gif", width = 0), callback)
        updateFloatingWindowByJs(options("", height = -1), callback)
        showFloatingWindowByJs(options(""), callback)

        assertEquals(listOf(9015002, 9015001, 9015001), results.map { it.data["errCode"] })
        assertTrue(results.all { it.code == -1 })
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun tapWithoutListenerLaunchesTheAppWhileADragMovesAndSnapsTheWindow() {
        showFloatingWindowByJs(options("记一笔", width = 100), callback)
        runStartedService()
        val view = overlays().single()
        val params = view.layoutParams as WindowManager.LayoutParams

        // Moves within 10 px stay a tap.
        touch(view, MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 108f, MotionEvent.ACTION_UP to 108f)
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(HostActivity::class.java.name, launch.component!!.className)
        assertTrue(launch.getBooleanExtra("from_floating_window", false))
        assertEquals(40, params.x)

        // A drag launches nothing; dropped left of the centre, the window snaps to the left edge.
        touch(view, MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 130f)
        assertEquals(70, params.x)
        touch(view, MotionEvent.ACTION_UP to 130f)
        assertEquals(0, params.x)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun screenshotModeRunsInTheForegroundAndShowsTransientFeedbackOnTap() {
        configureScreenshotUploadByJs(ScreenshotUploadOptionsJSONObject().apply {
            uploadUrl = "http://127.0.0.1:1/upload"
            authorization = "Bearer t"
            notificationTitle = "记账截图"
        }, callback)
        enableFloatingWindowScreenshotUploadByJs(callback)
        showFloatingWindowByJs(options("记一笔", width = 100), callback)
        runStartedService()

        val shadowService = shadowOf(service!!.get())
        val notification = shadowService.lastForegroundNotification
        assertEquals("记账截图", notification.extras.getString("android.title"))
        assertEquals("正在后台保持截图悬浮窗服务", notification.extras.getString("android.text"))
        assertEquals(android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service!!.get().foregroundServiceType)

        // Snapped to the right edge of the 320 px screen; a tap without screen capture permission
        // asks for it: feedback on the window and the app brought forward.
        val view = overlays().single()
        assertEquals(220, (view.layoutParams as WindowManager.LayoutParams).x)
        touch(view, MotionEvent.ACTION_DOWN to 250f, MotionEvent.ACTION_UP to 250f)
        assertEquals("请完成截图授权", overlayText(view))
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("from_floating_window", false))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
        assertEquals("记一笔", overlayText(view))
    }
}
