// Stand-in for androidx.core's ActivityCompat (androidx is not served here): the one member the recorder calls.
package androidx.core.app

import android.content.Context

object ActivityCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
