// Stand-in for the Egret runtime (a game engine, not rebuilt here): it keeps the options and the
// JS interfaces that the app registers, logs what the JS game would receive, and lets the JS side
// be played through callFromJS.
package org.egret.egretframeworknative.engine;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;

public class EgretGameEngine {
    private static final String TAG = "EgretGameEngine";

    private final HashMap<String, Object> interfaces = new HashMap<String, Object>();
    private View view;

    public void game_engine_set_options(HashMap options) {
        Log.i(TAG, "options " + options);
    }

    public void game_engine_init(Context context) {
        view = new View(context);
    }

    public View game_engine_get_view() {
        return view;
    }

    public void game_engine_onPause() {
        Log.i(TAG, "onPause");
    }

    public void game_engine_onResume() {
        Log.i(TAG, "onResume");
    }

    public void game_engine_onStop() {
        Log.i(TAG, "onStop");
    }

    /** The object has a callback(String) method; its interface is private to the caller. */
    public void setRuntimeInterface(String name, Object runtimeInterface) {
        Log.i(TAG, "registered " + name);
        interfaces.put(name, runtimeInterface);
    }

    /** A message to the JS game. */
    public void callEgretInterface(String name, String message) {
        Log.i(TAG, name + " " + message);
    }

    /** The JS game calls the interface registered under name; false when there is none. */
    public boolean callFromJS(String name, String message) throws Exception {
        Object runtimeInterface = interfaces.get(name);
        if (runtimeInterface == null) {
            return false;
        }
        Method callback = runtimeInterface.getClass().getMethod("callback", String.class);
        callback.setAccessible(true);
        callback.invoke(runtimeInterface, message);
        return true;
    }
}
