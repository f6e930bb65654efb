/*
 * Passes analytics from the JS game to TalkingDataGA. initJSListener starts the SDK with the
 * manifest settings, then registers a JS API whose callback turns each event's params into a Java
 * map for onEvent.
 */
package org.egret.java.android_as;

import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.egret.java.MyApplication;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkingData {

    /**
     * Starts TalkingDataGA with the manifest's TD_APP_ID and APP_CHANNEL, and passes the JS
     * TalkingDataEvent {data:{event_id, params:{...}}} on to it.
     */
    public static void initJSListener(android_as activity) {
        // A missing manifest entry reaches init as null, because getMetaData returns null for
        // absent keys.
        TalkingDataGA.init(activity, MyApplication.getMetaData("TD_APP_ID"), MyApplication.getMetaData("APP_CHANNEL"));

        util.addJsApi("TalkingDataEvent", new util.JsApiCallBack() {
            @Override
            public void callback(JSONObject args) throws JSONException {
                // A message without data or event_id throws JSONException out of the callback.
                // params is optional, and an absent one sends an empty map.
                JSONObject data = args.getJSONObject("data");
                Map<String, Object> eventData = new HashMap<String, Object>();
                JSONObject params = data.optJSONObject("params");
                if (params != null) {
                    Iterator<String> keys = params.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Values keep their JSON types, so {"level":3} reaches onEvent as level=3
                        // with a number value.
                        eventData.put(key, params.get(key));
                    }
                }
                TalkingDataGA.onEvent(data.getString("event_id"), eventData);
            }
        });
    }
}
