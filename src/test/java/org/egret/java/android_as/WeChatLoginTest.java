/*
 * Tests the WeChat login round trip. A WeChatLogin message from JS must reach the WeChat SDK's
 * sendReq. The test then plays WeChat's reply by building WXEntryActivity and calling onResp, and
 * checks that the answer arrives as JSON on WeChatLoginCB.
 */
package org.egret.java.android_as;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.egret.java.android_as.wxapi.WXEntryActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {

    /**
     * Builds a fake WeChat reply with fixed code c1 and state s1; only errCode varies between the
     * calls.
     */
    private static SendAuth.Resp resp(int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "c1";
        resp.state = "s1";
        return resp;
    }

    @Test
    public void wechatAnswerThroughEntryActivityReachesJs() throws Exception {
        Game.start();
        Game.js("WeChatLogin", "{\"data\":{\"state\":\"s1\"}}");
        // No WeChat app here: the SDK refuses to send, which shows the request reached it.
        assertEquals(1, Game.logs("MicroMsg.SDK.WXApiImplV10", "sendReq").size());

        // WeChat's part: it starts the entry activity with its answer.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(resp(0));
        // The entry activity finishes once it has passed the answer on.
        assertTrue(entry.isFinishing());
        entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(resp(-2));

        // Success carries code and state; errCode -2 sends only err_code.
        assertEquals("{\"err_code\":0,\"code\":\"c1\",\"state\":\"s1\"}", Game.received("WeChatLoginCB").get(0).toString());
        assertEquals("{\"err_code\":-2}", Game.received("WeChatLoginCB").get(1).toString());
    }
}
