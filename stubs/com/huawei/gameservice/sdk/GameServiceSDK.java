// Stand-in for the Huawei game service SDK (sign-in and billing service, not rebuilt here):
// init asks for the game's sign and succeeds, checkUpdate succeeds, login has no signed-in
// account and startPay leaves the order unpaid unless a test sets loginResult or payResult.
package com.huawei.gameservice.sdk;

import android.app.Activity;
import android.util.Log;

import com.huawei.gameservice.sdk.control.GameEventHandler;
import com.huawei.gameservice.sdk.model.PayResult;
import com.huawei.gameservice.sdk.model.Result;

import java.util.Collections;
import java.util.Map;

public class GameServiceSDK {
    private static final String TAG = "GameServiceSDK";

    public static Result loginResult = new Result(1);
    public static Result payResult = new PayResult(Collections.singletonMap("returnCode", "30000"));

    public static void init(Activity activity, String appId, String cpId, String providerAuthority,
                            GameEventHandler handler) {
        String ts = String.valueOf(System.currentTimeMillis());
        Log.i(TAG, "init " + appId + " " + cpId + " sign " + handler.getGameSign(appId, cpId, ts));
        handler.onResult(new Result(0));
    }

    public static void checkUpdate(Activity activity, GameEventHandler handler) {
        Log.i(TAG, "checkUpdate");
        handler.onResult(new Result(0));
    }

    public static void login(Activity activity, GameEventHandler handler, int authType) {
        Log.i(TAG, "login " + authType);
        handler.onResult(loginResult);
    }

    public static void startPay(Activity activity, Map<String, Object> payInfo, GameEventHandler handler) {
        Log.i(TAG, "startPay " + payInfo);
        handler.onResult(payResult);
    }

    public static void destroy(Activity activity) {
        Log.i(TAG, "destroy");
    }

    public static void showFloatWindow(Activity activity) {
        Log.i(TAG, "showFloatWindow");
    }

    public static void hideFloatWindow(Activity activity) {
        Log.i(TAG, "hideFloatWindow");
    }
}
