// Stand-in for the uni-app x runtime's UTSAndroid (io.dcloud.uts): the Android host part that the plug-ins call.
// The runtime's entry activity feeds it; here HostActivity (same folder) does.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

object UTSAndroid {
    private var uniActivity: Activity? = null
    private var appContext: Context? = null
    private val activityResultListeners = ArrayList<(Int, Int, Intent?) -> Unit>()
    private val activityDestroyListeners = ArrayList<() -> Unit>()

    fun getUniActivity(): Activity? = uniActivity
    fun getAppContext(): Context? = appContext

    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultListeners.add(callback)
    }
    fun offAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultListeners.remove(callback)
    }
    fun onAppActivityDestroy(callback: () -> Unit) {
        activityDestroyListeners.add(callback)
    }

    /** JavaScript's typeof for the values the plug-ins test. */
    fun `typeof`(value: Any?): String = when (value) {
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        else -> "object"
    }

    internal fun attachActivity(activity: Activity) {
        uniActivity = activity
        appContext = activity.applicationContext
    }

    internal fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ArrayList(activityResultListeners).forEach { it(requestCode, resultCode, data) }
    }

    internal fun dispatchActivityDestroy(activity: Activity) {
        if (uniActivity !== activity) return
        uniActivity = null
        ArrayList(activityDestroyListeners).forEach { it() }
    }
}
