package org.egret.java.android_as;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as the host does and plays the JS side through the engine stand-in. */
final class Game {

    static android_as start() {
        android_as activity = Robolectric.buildActivity(android_as.class).setup().get();
        idle(4000);
        return activity;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A call of the JS game to the native API name; fails when the API is not registered. */
    static void js(String name, String message) throws Exception {
        assertTrue(name, util.mGameEngine.callFromJS(name, message));
        idle(100);
    }

    /** The messages logged under tag that are prefix or start with prefix + " ", without the prefix. */
    static List<String> logs(String tag, String prefix) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            String message = item.msg + " ";
            if (message.startsWith(prefix + " ")) {
                messages.add(message.substring(prefix.length() + 1).trim());
            }
        }
        return messages;
    }

    /** Android's answer to permission request requestCode, delivered through the activity as the framework does. */
    static void answerPermissions(Activity activity, int requestCode, String[] permissions, int... results) {
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    /** What the JS game received under name, in order. */
    static List<JSONObject> received(String name) throws Exception {
        List<JSONObject> answers = new ArrayList<JSONObject>();
        for (String message : logs("EgretGameEngine", name)) {
            answers.add(new JSONObject(message));
        }
        return answers;
    }
}
