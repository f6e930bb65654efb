/*
 * Static bridge between the activity and the engine's script layer. init stores the engine,
 * activity, telephony service and version, and android_as calls it before registering any API.
 * Until init runs, addJsApi and callJS do nothing. Incoming script messages are parsed as JSON and
 * handed to a JsApiCallBack. Native answers go back as a named script call carrying a JSON string;
 * getOpenUDID and loadConfig reply this way under names ending in CB.
 */
package org.egret.java.android_as;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.egret.java.MyApplication;
import org.json.JSONException;
import org.json.JSONObject;

public class util {
    private interface IRuntimeInterface {
        public void callback(String message);
    }

    public interface JsApiCallBack {
        public void callback(JSONObject args) throws JSONException;
    }

    /**
     * Shared state set by init. It stays null until then, and the null checks in addJsApi and
     * callJS depend on that.
     */
    static EgretGameEngine mGameEngine = null;
    static android_as mConext = null;
    static TelephonyManager mTelephonyManager = null;
    static String mVersion = "";

    public static void init(EgretGameEngine gameEngine, android_as context, String version ) {
        mConext = context;
        mGameEngine = gameEngine;
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mVersion = version;
    }

    static void addJsApi(String apiName, final JsApiCallBack callBack) {
        if (mGameEngine != null) {
            mGameEngine.setRuntimeInterface(apiName, new IRuntimeInterface() {
                @Override
                public void callback(String message) {
                    try {
                        // Malformed JSON, or any exception from the callback, is printed and
                        // dropped rather than thrown to the caller.
                        JSONObject jsObj = new JSONObject(message);
                        callBack.callback(jsObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    static void callJS(String apiName, JSONObject args) {
        if (mGameEngine != null) {
            String message = args.toString();
            mGameEngine.callEgretInterface(apiName, message);
        }
    }

    static void writeFile(String writeablePath, String imageName, byte[] data) {
        // The path is built by plain concatenation, so writeablePath has to end with a separator.
        // mkdir creates only the last directory, not missing parents.
        String file_path = writeablePath + imageName;
        File fold = new File(writeablePath);
        if (fold.exists() == false) {
            fold.mkdir();
        }
        File file = new File(file_path);
        file.setWritable(true);
        file.setReadable(true);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String getMacAddress() {
        // Uses the application context; returns null when the Wi-Fi service reports no connection
        // info.
        WifiManager wifi = (WifiManager) mConext.getApplicationContext().getSystemService(mConext.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return (info == null) ? null : info.getMacAddress();
    }

    public static void getOpenUDID() {
        // Without READ_PHONE_STATE the callback still fires, with an empty object. With the
        // permission, the id falls back from the telephony device id to the Wi-Fi MAC address, and
        // then to an empty string.
        mConext.requestPermission(
                Manifest.permission.READ_PHONE_STATE, new RequestPermissionListener() {
                    @Override
                    public void onComplete(boolean isSuccess) {
                        JSONObject jsObj = new JSONObject();
                        if (isSuccess) {
                            String id = null;
                            if (mTelephonyManager != null) {
                                id = mTelephonyManager.getDeviceId();
                            }
                            if (id == null) {
                                id = getMacAddress();
                            }
                            if (id == null) {
                                id = "";
                            }
                            try {
                                jsObj.put("udid", id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        callJS("getOpenUDIDCB", jsObj);
                    }
                }
        );
    }

    public static void loadConfig() {
        JSONObject jsObj = new JSONObject();
        try {
            // Sends three MyApplication values plus the version given to init. If a put fails,
            // later fields are left out, but the callback is still sent.
            jsObj.put("channel", MyApplication.getMetaData("APP_CHANNEL"));
            jsObj.put("model", MyApplication.getMetaData("MODEL"));
            jsObj.put("appId", MyApplication.getIntMetaData("APPID"));
            jsObj.put("version", mVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callJS("loadConfigCB", jsObj);
    }
}
