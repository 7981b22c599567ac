/*
 * Tests drive the floating-window plug-in's JavaScript-facing functions inside a Robolectric
 * HostActivity and check what each call hands to one shared callback. The main test follows the
 * window's whole path in order. A drag simulation before any window exists fails; show then adds a
 * panel view sized in px; touches on it give a click or a dragend in dp; a simulated drag moves
 * it; hide removes it. Two shorter tests check the greeting from the async and sync calls, and
 * that the from-floating-window launch flag can be read only once.
 */
package uts.sdk.modules.tswFloatingUts

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

// xhdpi: 1 dp = 2 px. Hybrid keeps one InAppFloatingWindow made with the first activity, so the window's whole
// path runs in one test and one activity.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class InAppFloatingWindowTest {
    /**
     * Assertions take results from the front, so each one expects the next result in call order.
     * The final isEmpty check proves no extra result came.
     */
    private val results = ArrayList<TswFloatingUtsResult>()
    /**
     * Casts the first argument to TswFloatingUtsResult, so a result of any other type throws
     * inside the plug-in's call.
     */
    private val callback = UTSCallback { args -> results.add(args[0] as TswFloatingUtsResult); null }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        // Down and event times and meta state are 0. The coordinates are view-local because the
        // event goes straight to the view.
        val event = MotionEvent.obtain(0, 0, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun showTapDragSimulateHide() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // No window is shown yet, and the test expects errCode 9015005 for that case.
        simulateInAppFloatingWindowDragByJs(10, 10, callback)
        assertEquals(9015005, results.removeAt(0).data["errCode"])

        setInAppFloatingWindowClickListenerByJs(callback)
        setInAppFloatingWindowDragEndListenerByJs(callback)
        showInAppFloatingWindowByJs(FloatingWindowOptionsJSONObject().apply {
            contentType = "text"; contentData = ContentData(text = "记一笔")
            width = 60; height = 40; x = 20; y = 30; draggable = true
        }, callback)
        // Runs whatever show posted to the main looper, so its result and the added view exist
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, results.removeAt(0).code)
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager)
        // single fails the test unless exactly one view of panel type was added.
        val view = windowManager.views.single { (it.layoutParams as WindowManager.LayoutParams).type ==
            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL } as ViewGroup
        assertEquals("记一笔", (view.getChildAt(0) as TextView).text.toString())
        val params = view.layoutParams as WindowManager.LayoutParams
        // At 2 px per dp, 60×40 dp at (20, 30) dp becomes 120×80 px at (40, 60) px.
        assertEquals(listOf(120, 80, 40, 60), listOf(params.width, params.height, params.x, params.y))

        // Within the 10 px threshold: a tap.
        touch(view, MotionEvent.ACTION_DOWN, 5f, 5f)
        // A move of 9 px across and 0 down stays a tap, so UP gives a click and no dragend.
        touch(view, MotionEvent.ACTION_MOVE, 14f, 5f)
        touch(view, MotionEvent.ACTION_UP, 14f, 5f)
        assertEquals("click", results.removeAt(0).data["event"])

        // 40 px right and 20 px down: from (40, 60) px to (80, 80) px, (40, 40) dp.
        touch(view, MotionEvent.ACTION_DOWN, 5f, 5f)
        // dragend reports the new position halved back to dp, not the px in the layout params.
        touch(view, MotionEvent.ACTION_MOVE, 45f, 25f)
        touch(view, MotionEvent.ACTION_UP, 45f, 25f)
        val end = results.removeAt(0).data
        assertEquals(listOf("dragend", 40, 40), listOf(end["event"], end["x"], end["y"]))

        // Takes dp, so (100, 150) becomes (200, 300) px in the params checked below.
        simulateInAppFloatingWindowDragByJs(100, 150, callback)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, results.removeAt(0).code)
        val moved = view.layoutParams as WindowManager.LayoutParams
        assertEquals(200 to 300, moved.x to moved.y)

        hideInAppFloatingWindowByJs(callback)
        assertEquals(0, results.removeAt(0).code)
        // Hide must remove the view from the activity's window manager, not only report success.
        assertFalse(windowManager.views.contains(view))
        assertTrue(results.isEmpty())
    }

    @Test
    fun greeting() {
        Robolectric.buildActivity(HostActivity::class.java).setup()
        myTestByJs(callback)
        // single also proves that myTestByJs called the callback exactly once.
        assertEquals("Hello, tsw-floating-uts, I'm from Native!", results.single().data["name"])
        // The sync call must return the same greeting that the async call passed to the callback.
        assertEquals(results.single().data["name"], myTestSyncByJs().data["name"])
    }

    @Test
    fun launchFromFloatingWindowIsConsumedOnce() {
        val intent = Intent(RuntimeEnvironment.getApplication(), HostActivity::class.java)
            .putExtra(AppLaunchHandler.EXTRA_FROM_FLOATING_WINDOW, true)
        Robolectric.buildActivity(HostActivity::class.java, intent).setup()
        // The first read returns the extra as true. The second returns false, so the flag is
        // cleared once it is consumed.
        assertTrue(consumeFloatingWindowLaunchByJs())
        assertFalse(consumeFloatingWindowLaunchByJs())
    }
}
