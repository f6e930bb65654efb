/*
 * Bridges the JavaScript side of the app to GameServiceSDK for start-up, login and payment.
 * initWithActivity stores the activity in a shared static field and starts initSDK, whose success
 * callback runs an update check. Every later SDK call reads that field, so initWithActivity must
 * run first. initJSListener registers named JS entry points that route to login, pay, logout and
 * quit. login and pay answer through util.callJS with err_code 0 on success and -1 otherwise, and
 * the lifecycle methods forward pause, resume and destroy to the SDK.
 */
package org.egret.java.android_as;

import android.content.Intent;
import android.util.Log;

import com.huawei.gameservice.sdk.GameServiceSDK;
import com.huawei.gameservice.sdk.control.GameEventHandler;
import com.huawei.gameservice.sdk.model.PayResult;
import com.huawei.gameservice.sdk.model.Result;
import com.huawei.gameservice.sdk.model.UserResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.egret.java.MyApplication;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdSDK {

    public static final String TAG = "MySelf";

    /**
     * Stays null until initWithActivity sets it; initSDK, login, pay and the lifecycle methods all
     * pass it to the SDK, and initSDK dereferences it directly.
     */
    private static android_as mActivity = null;

    /**
     * Read once when the class loads, from the application's APPID metadata; it is also copied
     * into the login result and into each pay request.
     */
    private static String appID =  MyApplication.getMetaData("APPID");
    /**
     * payID is passed to init and sent as the userID of each pay request; privateKey is used only
     * by createGameSign.
     */
    private static  String payID =  "YOUR_HUAWEI_PAY_ID";
    private static  String privateKey =  "YOUR_RSA_PRIVATE_KEY";

    public static void initWithApplication(MyApplication app)
    {
    }


    public static void initWithActivity(android_as activity){

        mActivity = activity;
        initSDK();

    }

    /**
     * Only the pay handler reads its arguments, taking the nested data object; getJSONObject
     * throws JSONException when data is missing, and the callback declares it rather than catching
     * it.
     */
    public static void initJSListener(){



        util.addJsApi("ThirdSDKLogin", new util.JsApiCallBack() {
            @Override
            public void callback(JSONObject args) throws JSONException {
                ThirdSDK.login();
            }
        });

        util.addJsApi("ThirdSDKPay", new util.JsApiCallBack() {
            @Override
            public void callback(JSONObject args) throws JSONException {
                ThirdSDK.pay(args.getJSONObject("data"));
            }
        });

        // Registered under the exact name ThirdSDKLogut; the logout method it calls has an empty
        // body.
        util.addJsApi("ThirdSDKLogut", new util.JsApiCallBack() {
            @Override
            public void callback(JSONObject args) throws JSONException {
                ThirdSDK.logout();
            }
        });

        util.addJsApi("ThirdSDKQuit", new util.JsApiCallBack() {
            @Override
            public void callback(JSONObject args) throws JSONException {
                ThirdSDK.quit();
            }
        });
    }




    /** 各个渠道的初始化代码 **/

    public static void initSDK() {

        // The provider authority is built from the package name, so it follows the application id.
        // A non-zero rtnCode is only logged, and zero starts the update check. Here getGameSign is
        // answered by createGameSign, while every other handler in this class returns null.
        GameServiceSDK.init(mActivity, appID, payID, mActivity.getPackageName() + ".installnewtype.provider",
                new GameEventHandler() {


                    public void onResult(Result result) {
                        if (result.rtnCode != 0) {
                            Log.i(TAG, "init the game service SDK failed:" + result.rtnCode);
                        }
                        else{
                            huaweiCheckUpdate();
                        }

                    }

                    public String getGameSign(String appId, String cpId, String ts) {
                        return createGameSign(appId, cpId, ts);

                    }
                } );
    }

    public static void huaweiCheckUpdate() {
        GameServiceSDK.checkUpdate(mActivity, new GameEventHandler() {


            public void onResult(Result result) {
                if (result.rtnCode != 0) {
                    Log.i(TAG, "check update failed:" + result.rtnCode);
                }

            }

            public String getGameSign(String appId, String cpId, String ts) {
                return null;

            }
        } );
    }

    /**
     * Joins appId, cpId and ts with no separator, encodes them as UTF-8 and signs them through
     * RSAUtil.sha256WithRsa with privateKey. If anything throws, the trace is printed and null is
     * returned as the sign.
     */
    private static String createGameSign(String appId, String cpId, String ts) {
        String str = appId + cpId + ts;
        String strResult = null;
        try {
            strResult = RSAUtil.sha256WithRsa(str.getBytes("UTF-8"), privateKey);
        } catch (Exception e) {

            e.printStackTrace();
        }
        return strResult;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, closes the input, then decodes
     * the bytes with the platform default charset.
     */
    private static String getStringFromInputStreams(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        is.close();
        String state = os.toString();
        os.close();
        return state;
    }










    /** 各个渠道的登陆代码 **/

    public static void login(){


        // ThirdSDKLoginCB is sent in only three cases: SDK failure (err_code -1), isAuth equal to
        // 1 (err_code 0 with sign, ts, player id and AppId), or the final fallback (err_code -1).
        // A player change starts login again, and a first login with isAuth 0 is only logged, so
        // that result sends nothing to JS.
        GameServiceSDK.login(mActivity, new GameEventHandler() {
            @Override
            public void onResult(Result result) {
                if (result.rtnCode != 0) {
                    Log.i(TAG, "login failed:" + result.toString());
                    JSONObject json = new JSONObject();
                    try {
                        json.put("err_code", -1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    util.callJS("ThirdSDKLoginCB",json);

                } else {
                    Log.i(TAG, "login success:"+result.toString());
                    // A successful result is cast to UserResult; any other subtype would throw
                    // ClassCastException.
                    UserResult user_result=(UserResult)result;
                    String gameAuthSign = user_result.gameAuthSign;
                    String ts = user_result.ts;
                    String player_id = user_result.playerId;
                    // isAuth and isChange are compared only after a null check, because they can
                    // be null and unboxing a null would throw.
                    if (null!=user_result.isAuth&&user_result.isAuth==1)
                    {

                        JSONObject json = new JSONObject();
                        try {
                            json.put("err_code", 0);
                            json.put("gameAuthSign", gameAuthSign);
                            json.put("ts", ts);
                            json.put("playerId", player_id);
                            json.put("AppId",appID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        util.callJS("ThirdSDKLoginCB",json);

                    }
                    else if (null!=user_result.isChange&&user_result.isChange==1)
                    {

                        Log.i(TAG, "login change:"+result.toString());
                        login();

                    }
                    else if (null!=user_result.playerId&&null!=user_result.isAuth&&user_result.isAuth==0)
                    {
                        Log.i(TAG, "login first time = " + result.toString());

                    }
                    else {

                        JSONObject json = new JSONObject();
                        try {
                            json.put("err_code", -1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        util.callJS("ThirdSDKLoginCB",json);

                    }
                }
            }
            public String getGameSign(String appId, String cpId, String ts) {

                return null;
            }
        },1);

    }







    /** 各个渠道的支付代码 **/

    public static void pay(final JSONObject args) {

        // Each args.getString throws JSONException when its key is missing. The outer catch prints
        // it and returns, so a malformed request gets no ThirdSDKPayCB.
        try {
            // 生成商品数据
            Map<String, Object> payInfo = new HashMap<String, Object>();
            payInfo.put("amount", args.getString("amount"));
            payInfo.put("productName",  args.getString("p_name"));
            payInfo.put("requestId", args.getString("order_id"));
            payInfo.put("productDesc", args.getString("p_desc"));

            payInfo.put("userName", args.getString("cp_name"));
            payInfo.put("sign", args.getString("sign"));
            // The sign sent here is the one passed in from JS, not one made by createGameSign.
            payInfo.put("applicationID", appID);
            payInfo.put("userID", payID);
            payInfo.put("serviceCatalog", "X6");
            payInfo.put("showLog", true);
            payInfo.put("screentOrient", 2);

            GameServiceSDK.startPay(mActivity, payInfo, new GameEventHandler() {

                public void onResult(Result result) {


                    PayResult pResult = (PayResult) result;
                    Map<String, String> payResp = pResult.getResultMap();
                    // Success needs both returnCode "0" and errMsg "success". Each is compared
                    // with the constant first, so a missing key fails the test instead of
                    // throwing. On success the order_id from the original args is echoed back as
                    // order.
                    if ("0".equals(payResp.get("returnCode"))) {// 返回成功码
                        if ("success".equals(payResp.get("errMsg"))) {// 成功
                            JSONObject json = new JSONObject();
                            try {
                                json.put("err_code", 0);
                                json.put("order", args.getString("order_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            util.callJS("ThirdSDKPayCB",json);

                        } else {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("err_code", -1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            util.callJS("ThirdSDKPayCB",json);

                        }

                    }

                    else {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("err_code", -1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        util.callJS("ThirdSDKPayCB",json);

                    }

                }
                public String getGameSign(String appId, String cpId, String ts) {

                    return null;
                }
            });
        } catch (Exception e) {

            e.printStackTrace();
        }
    }




    /** 各个渠道的登出代码 **/

    public static void logout(){

    }





    /** 各个渠道的退出代码 **/

    public static void quit(){

    }




    // 在activity中的各个状态中
    public static void onDestroy()
    {
        GameServiceSDK.destroy(mActivity);
    }

    public static void onPause()
    {
        // Hides the SDK float window; onResume shows it again.
        GameServiceSDK.hideFloatWindow(mActivity);

    }

    public static void onResume()
    {
        GameServiceSDK.showFloatWindow(mActivity);

    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

}
