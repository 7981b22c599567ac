// Stand-in for the WeChat sign-in callback base (io.dcloud.feature.oauth.weixin); the sign-in service is not
// rebuilt here: the activity takes the callback intent, logs it and finishes.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AbsWXCallbackActivity", "sign-in callback: " + getIntent());
        finish();
    }
}
