/*
 * Starts WeChat login for the JS side. init creates and registers the API object, and binds
 * WeChatLogin to send an auth request with the caller's state. authorResp turns a SendAuth
 * response into a WeChatLoginCB message.
 */
package org.egret.java.android_as;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChat {

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static IWXAPI mIWXAPI;

    public static void init(Context context){
        // The API object is created only once, but the JS handler is registered again on every
        // init call.
        if(null==mIWXAPI) {
            mIWXAPI = WXAPIFactory.createWXAPI(context,APP_ID);
            mIWXAPI.registerApp(APP_ID);
        }

        util.addJsApi("WeChatLogin", new util.JsApiCallBack() {
            @Override
            public void callback(JSONObject args)  {
                author(args);
            }
        });

    }

    public static void author(JSONObject args){
        if(null!=mIWXAPI){
            try {
                String state = args.getJSONObject("data").getString("state");

                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = state;
                mIWXAPI.sendReq(req);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void authorResp(SendAuth.Resp resp){

        JSONObject jsObj= new JSONObject();
        try {
            jsObj.put("err_code",resp.errCode);
            // code and state are added only on ERR_OK; any other response carries err_code alone.
            if(resp.errCode == BaseResp.ErrCode.ERR_OK){
                jsObj.put("code",resp.code);
                jsObj.put("state",resp.state);
            }

            util.callJS("WeChatLoginCB", jsObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
