package com.tornenia.dakeaccount.wxapi

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WXCallbackTest {
    /** Starts the activity as WeChat does: by its exported name, the response's fields as extras. */
    private fun <T : Activity> open(type: Class<T>, commandType: Int): T {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, type)
            .putExtra("_wxapi_command_type", commandType)
            .putExtra("_wxapi_baseresp_errcode", 0)
            .putExtra("_wxapi_baseresp_transaction", "t1")
        assertTrue(app.packageManager.getActivityInfo(intent.component!!, 0).exported)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun signInCallbackOpensAndFinishes() {
        assertTrue(open(WXEntryActivity::class.java, 1).isFinishing)
    }

    @Test
    fun payCallbackFinishesWithoutPayment() {
        val activity = open(WXPayEntryActivity::class.java, 5)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
