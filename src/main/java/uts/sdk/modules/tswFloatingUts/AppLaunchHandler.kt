/*
 * Recognises and consumes the marker that shows an app launch came from the floating window. A
 * launch counts when the Intent carries the boolean extra or when its data URI query contains the
 * parameter text. handleFloatingWindowLaunch runs that check and then strips both markers, so the
 * same Intent is not reported as such a launch a second time.
 */
package uts.sdk.modules.tswFloatingUts

import android.content.Context
import android.content.Intent
import android.util.Log

object AppLaunchHandler {
    
    private const val TAG = "AppLaunchHandler"
    /**
     * Extra key that Hybrid.launchAppToForeground and launchAppWithScheme write as a literal;
     * those literals must stay equal to this value.
     */
    const val EXTRA_FROM_FLOATING_WINDOW = "from_floating_window"
    /**
     * Matched as a plain substring of the raw query, so it is found anywhere inside a longer
     * query.
     */
    const val PARAM_FROM_FLOATING_WINDOW = "from=floating_window"
    
    /**
     * 检查是否从悬浮窗点击启动
     */
    fun isFromFloatingWindow(intent: Intent?): Boolean {
        if (intent == null) return false
        
        // 方法1: 检查 Intent extras
        if (intent.getBooleanExtra(EXTRA_FROM_FLOATING_WINDOW, false)) {
            return true
        }
        
        // 方法2: 检查 URL 参数
        val data = intent.data
        if (data != null) {
            val query = data.query
            if (query != null && query.contains(PARAM_FROM_FLOATING_WINDOW)) {
                return true
            }
        }
        
        return false
    }
    
    /**
     * 处理从悬浮窗点击的启动
     */
    fun handleFloatingWindowLaunch(context: Context, intent: Intent?): Boolean {
        if (isFromFloatingWindow(intent)) {
            Log.d(TAG, "App launched from floating window click")
            
            // 清除标记，避免重复处理
            intent?.removeExtra(EXTRA_FROM_FLOATING_WINDOW)
            intent?.data?.let {
                // setDataAndType keeps the original MIME type, which setData alone would clear.
                // The query from=floating_window becomes an empty query, so a second call with
                // this Intent returns false.
                intent.setDataAndType(it.buildUpon().encodedQuery(it.encodedQuery?.replace(PARAM_FROM_FLOATING_WINDOW, "")).build(), intent.type)
            }
            
            return true
        }
        return false
    }
    
    /**
     * 注册启动监听
     */
    fun registerLaunchListener() {
        Log.d(TAG, "Floating window launch listener registered")
    }
    
}
