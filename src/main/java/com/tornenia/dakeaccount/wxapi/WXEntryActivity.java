/*
 * Adds no members; all behavior is inherited from the DCloud Weixin OAuth callback base activity.
 */
package com.tornenia.dakeaccount.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
