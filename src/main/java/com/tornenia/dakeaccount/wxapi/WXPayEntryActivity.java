/*
 * Adds no members; all behavior is inherited from the DCloud Weixin payment callback base
 * activity.
 */
package com.tornenia.dakeaccount.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
