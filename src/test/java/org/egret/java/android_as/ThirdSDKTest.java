/*
 * Robolectric tests for the app's Huawei channel bridge. They start the activity or the game
 * through Game, send JS messages such as ThirdSDKLogin and ThirdSDKPay with Game.js, then check
 * two things: the log lines the GameServiceSDK stub writes and the JSON answers read back with
 * Game.received. The stub's static loginResult and payResult decide what each SDK call answers, so
 * tests change them between calls. keepDefaults and restoreDefaults save and restore them around
 * every test so one test's values never reach the next.
 */
package org.egret.java.android_as;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.huawei.gameservice.sdk.GameServiceSDK;
import com.huawei.gameservice.sdk.model.PayResult;
import com.huawei.gameservice.sdk.model.Result;
import com.huawei.gameservice.sdk.model.UserResult;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThirdSDKTest {

    /**
     * This is the pay request from JS. The last pay call renames its sign key to nosign, and that
     * request then gets neither a startPay nor an answer.
     */
    private static final String PAY = "{\"data\":{\"amount\":\"6.00\",\"p_name\":\"gems\",\"order_id\":\"o1\","
            + "\"p_desc\":\"60 gems\",\"cp_name\":\"cp\",\"sign\":\"s\"}}";

    private Result defaultLogin;
    private Result defaultPay;

    @Before
    public void keepDefaults() {
        defaultLogin = GameServiceSDK.loginResult;
        defaultPay = GameServiceSDK.payResult;
    }

    @After
    public void restoreDefaults() {
        GameServiceSDK.loginResult = defaultLogin;
        GameServiceSDK.payResult = defaultPay;
    }

    /**
     * Builds a signed-in user with the fixed sign g1 and ts 123, so that only isAuth picks the
     * login branch under test.
     */
    private static UserResult user(String playerId, int isAuth) {
        UserResult result = new UserResult();
        result.playerId = playerId;
        result.isAuth = isAuth;
        result.gameAuthSign = "g1";
        result.ts = "123";
        return result;
    }

    @Test
    public void channelLifecycleInitsChecksUpdateAndTogglesFloatWindow() {
        // setup runs create, start and resume, so init, checkUpdate and the first showFloatWindow
        // all come from this line.
        ActivityController<android_as> controller = Robolectric.buildActivity(android_as.class).setup();
        // The placeholder key can't sign: the game sign is null, and init still goes on.
        assertEquals(Arrays.asList("10000000 YOUR_HUAWEI_PAY_ID sign null"), Game.logs("GameServiceSDK", "init"));
        assertEquals(1, Game.logs("GameServiceSDK", "checkUpdate").size());
        controller.pause();
        assertEquals(1, Game.logs("GameServiceSDK", "hideFloatWindow").size());
        controller.resume();
        // The count is two: one from the resume inside setup and one from the explicit resume
        // above.
        assertEquals(2, Game.logs("GameServiceSDK", "showFloatWindow").size());
        controller.pause().stop().destroy();
        assertEquals(1, Game.logs("GameServiceSDK", "destroy").size());
    }

    @Test
    public void loginAnswersByResult() throws Exception {
        Game.start();
        // This call sees the stub default Result(1) and answers err_code -1, which is
        // answers.get(0).
        Game.js("ThirdSDKLogin", "{}");
        GameServiceSDK.loginResult = user("p1", 0);
        // isAuth 0 sends no ThirdSDKLoginCB at all, which is why four logins give only three
        // answers.
        Game.js("ThirdSDKLogin", "{}");
        GameServiceSDK.loginResult = user("p1", 1);
        // isAuth 1 gives the authorised answer, answers.get(1); the null isAuth below answers -1
        // again as answers.get(2).
        Game.js("ThirdSDKLogin", "{}");
        UserResult noFlags = user("p1", 0);
        noFlags.isAuth = null;
        GameServiceSDK.loginResult = noFlags;
        Game.js("ThirdSDKLogin", "{}");

        List<JSONObject> answers = Game.received("ThirdSDKLoginCB");
        assertEquals(3, answers.size());
        assertEquals("{\"err_code\":-1}", answers.get(2).toString());
        assertEquals("{\"err_code\":-1}", answers.get(0).toString());
        JSONObject authorised = answers.get(1);
        assertEquals(0, authorised.getInt("err_code"));
        assertEquals("g1", authorised.getString("gameAuthSign"));
        assertEquals("123", authorised.getString("ts"));
        assertEquals("p1", authorised.getString("playerId"));
        // assertEquals on Objects compares with equals, so AppId must be stored as the String
        // 10000000, not as a number.
        assertEquals("10000000", authorised.get("AppId"));
    }

    @Test
    public void payAnswersByResultAndNeedsEveryKey() throws Exception {
        Game.start();
        // The default payResult has returnCode 30000 and answers -1.
        Game.js("ThirdSDKPay", PAY);
        Map<String, String> paid = new HashMap<String, String>();
        paid.put("returnCode", "0");
        paid.put("errMsg", "fail");
        // The stub's PayResult keeps this very map, so the errMsg put below also changes the
        // result of the third call.
        GameServiceSDK.payResult = new PayResult(paid);
        Game.js("ThirdSDKPay", PAY);
        paid.put("errMsg", "success");
        Game.js("ThirdSDKPay", PAY);
        Game.js("ThirdSDKPay", PAY.replace("\"sign\"", "\"nosign\""));

        List<String> started = Game.logs("GameServiceSDK", "startPay");
        // There are three, not four: the nosign request never reaches startPay.
        assertEquals(3, started.size());
        String payInfo = started.get(0);
        // PAY fields map to pay-info keys (p_name to productName, order_id to requestId, p_desc to
        // productDesc, cp_name to userName), while applicationID and userID come from the app's
        // ids.
        for (String entry : new String[]{"amount=6.00", "productName=gems", "requestId=o1", "productDesc=60 gems",
                "userName=cp", "sign=s", "applicationID=10000000", "userID=YOUR_HUAWEI_PAY_ID"}) {
            assertTrue(payInfo, payInfo.contains(entry));
        }
        List<JSONObject> answers = Game.received("ThirdSDKPayCB");
        assertEquals(3, answers.size());
        assertEquals("{\"err_code\":-1}", answers.get(0).toString());
        assertEquals("{\"err_code\":-1}", answers.get(1).toString());
        assertEquals("{\"err_code\":0,\"order\":\"o1\"}", answers.get(2).toString());
    }

    @Test
    public void sha256WithRsaSignsWithPkcs8KeyAndRejectsBadKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        byte[] data = "appcpts".getBytes(StandardCharsets.UTF_8);

        // getEncoded on an RSA private key gives PKCS#8 DER, which sha256WithRsa must accept once
        // it is Base64-encoded.
        String signed = RSAUtil.sha256WithRsa(data, Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(Base64.decode(signed, Base64.DEFAULT)));
        // The placeholder key can't be used to sign, so signing throws; the first test shows the
        // same case reaching init as a null game sign.
        assertThrows(Exception.class, () -> RSAUtil.sha256WithRsa(data, "YOUR_RSA_PRIVATE_KEY"));
    }
}
