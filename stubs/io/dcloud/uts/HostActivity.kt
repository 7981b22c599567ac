// Stand-in for the uni-app x runtime's entry activity, named as launcher in the manifest: it hands itself, its
// activity results and its destroy to UTSAndroid, and shows no page.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.attachActivity(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        UTSAndroid.dispatchActivityDestroy(this)
        super.onDestroy()
    }
}
