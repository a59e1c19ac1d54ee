/*
 * Handles WeChat SDK callbacks: each launching or new intent goes to handleIntent, which calls
 * onResp, and pay results are saved to shared preferences before MainActivity is brought back.
 */
package com.cybevel.imagestudio.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.cybevel.imagestudio.MainActivity
import com.cybevel.imagestudio.WECHAT_APP_ID
import com.cybevel.imagestudio.saveWechatPayResult

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Built lazily on first use, so the activity context exists; the app ID is registered once per
     * instance.
     */
    private val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true).apply {
            registerApp(WECHAT_APP_ID)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!wxApi.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest callback rather than the launch that first
        // created this activity.
        setIntent(intent)
        if (!wxApi.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq) = Unit

    override fun onResp(resp: BaseResp?) {
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Store the payment result and bring the existing main screen back to the front
            val prefs = getSharedPreferences("cybevel", MODE_PRIVATE)
            saveWechatPayResult(prefs, resp.errCode, resp.errStr)
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, handing it this intent
            // through onNewIntent instead of stacking a copy.
            val intent = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
        }
        // Finishing for every response, pay or not, keeps this entry screen off the back stack.
        finish()
    }
}
