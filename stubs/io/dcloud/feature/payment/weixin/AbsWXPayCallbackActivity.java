// Stand-in for the WeChat pay callback base (io.dcloud.feature.payment.weixin); the pay service is not rebuilt
// here: the activity takes the callback intent, reports it unpaid (RESULT_CANCELED) and finishes.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AbsWXPayCallbackActivity", "pay callback, unpaid: " + getIntent());
        setResult(RESULT_CANCELED);
        finish();
    }
}
