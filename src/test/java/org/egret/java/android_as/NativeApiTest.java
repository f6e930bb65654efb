/*
 * Tests the native APIs the JS game calls and the activity's permission handling. Each test starts
 * the game with Game.start and reads the answers from the engine log. Permission results arrive
 * through Game.answerPermissions. Permissions the app should find already held are granted
 * separately on the application shadow.
 */
package org.egret.java.android_as;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NativeApiTest {

    /**
     * These are grant-result arrays for one or two permissions, in the order of the requested
     * names.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};
    private static final int[] BOTH_GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    @Test
    public void loadConfigAnswersManifestSettingsAndVersion() throws Exception {
        Game.start();
        Game.js("loadConfig", "{}");
        JSONObject config = Game.received("loadConfigCB").get(0);
        // The values come from the manifest meta-data and the package version. appId is compared
        // as a number, so the app must send it as an integer, not a string.
        assertEquals("huawei", config.getString("channel"));
        assertEquals("android", config.getString("model"));
        assertEquals(10000000, config.get("appId"));
        assertEquals("2.0.7", config.getString("version"));
    }

    @Test
    public void getOpenUdidAnswersTheIdWhenGrantedAndNothingWhenDenied() throws Exception {
        android_as activity = Game.start();
        Game.js("getOpenUDID", "{}");
        // getOpenUDID asks for READ_PHONE_STATE alone.
        ShadowActivity.PermissionsRequest denied = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(denied.requestedPermissions));
        Game.answerPermissions(activity, denied.requestCode, denied.requestedPermissions, DENIED);
        // A denial still gets an answer: an empty object.
        assertEquals("{}", Game.received("getOpenUDIDCB").get(0).toString());

        Game.js("getOpenUDID", "{}");
        ShadowActivity.PermissionsRequest granted = shadowOf(activity).getLastRequestedPermission();
        // The application must hold the permission as well, so the id can be read once the granted
        // result arrives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Game.answerPermissions(activity, granted.requestCode, granted.requestedPermissions, GRANTED);
        assertFalse(Game.received("getOpenUDIDCB").get(1).getString("udid").isEmpty());
    }

    @Test
    public void exitGameStopsEngineAndKeysGoToJs() throws Exception {
        android_as activity = Game.start();
        // Volume up is not consumed and returns false, while back is consumed and returns true.
        // Both key codes reach JS as onNativeKeyDown, in order.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, Game.received("onNativeKeyDown").get(0).getInt("keycode"));
        assertEquals(KeyEvent.KEYCODE_BACK, Game.received("onNativeKeyDown").get(1).getInt("keycode"));
        assertFalse(activity.isFinishing());

        Game.js("exitGame", "{}");
        // exitGame stops the engine once and finishes the activity.
        assertEquals(1, Game.logs("EgretGameEngine", "onStop").size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionResultsFollowTheRules() {
        android_as activity = Game.start();
        final List<Boolean> told = new ArrayList<Boolean>();
        RequestPermissionListener listener = new RequestPermissionListener() {
            @Override
            public void onComplete(boolean isSuccess) {
                told.add(isSuccess);
            }
        };
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The first request's code is recorded, and the answers below refer to it.
        activity.requestSomePermissions(permissions, listener);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A second request while the first is pending is cancelled by Android with empty results:
        // false, not a grant, and a later result for that code is ignored.
        activity.requestSomePermissions(permissions, listener);
        assertEquals(Arrays.asList(false), told);
        Game.answerPermissions(activity, code + 1, permissions, BOTH_GRANTED);
        assertEquals(Arrays.asList(false), told);
        // One denied: false, and the listener is gone, so a later result for the code is ignored.
        Game.answerPermissions(activity, code, permissions, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        Game.answerPermissions(activity, code, permissions, BOTH_GRANTED);
        assertEquals(Arrays.asList(false, false), told);
        // A fresh request with both permissions granted is the one case here that tells the
        // listener true.
        activity.requestSomePermissions(permissions, listener);
        Game.answerPermissions(activity, shadowOf(activity).getLastRequestedPermission().requestCode, permissions, BOTH_GRANTED);
        assertEquals(Arrays.asList(false, false, true), told);

        // Once both permissions are already held, the listener is told true at once, with no
        // result to deliver.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        activity.requestSomePermissions(permissions, listener);
        assertEquals(Arrays.asList(false, false, true, true), told);
    }
}
