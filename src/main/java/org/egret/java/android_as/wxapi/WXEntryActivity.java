/*
 * Handles WeChat's callbacks. Both the first launch and a relaunch pass the intent to
 * WeChat.mIWXAPI, which calls onReq or onResp here. onResp hands login answers to
 * WeChat.authorResp and closes the activity.
 */
package org.egret.java.android_as.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.egret.java.android_as.WeChat;

/**
 * WeChat starts this activity with its answer to a request sent by WeChat.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChat.mIWXAPI.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that a later getIntent returns it and not the first launch's
        // intent.
        setIntent(intent);
        WeChat.mIWXAPI.handleIntent(intent, this);
    }

    /**
     * Requests from WeChat are ignored, and the activity stays open.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            WeChat.authorResp((SendAuth.Resp) resp);
        }
        // Finishes after every response, including ones that are not login answers.
        finish();
    }
}
