/*
 * Tests how android_as starts under Robolectric: the delayed engine start with the bundled or
 * hot-updated game, the loading view and its removal, TalkingData setup, and the navigation bar
 * and immersive mode handling. The tests read engine behaviour back from the EgretGameEngine and
 * TalkingDataGA log tags through Game.logs. The hot update test runs a local HTTP server and
 * writes its URL into the application's meta-data before the activity starts. stopServer shuts
 * that server down after each test.
 */
package org.egret.java.android_as;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Returns the live meta-data Bundle of the installed package. Changes to it show up in
     * MyApplication.getMetaData, which reads the meta-data again on each call.
     */
    private static Bundle metaData() throws Exception {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
    }

    /**
     * The first child of android.R.id.content is the group that holds the engine view and the
     * loading view.
     */
    private static ViewGroup gameGroup(android_as activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startsBundledGameAfterNoticeAndHidesLoadingView() throws Exception {
        android_as activity = Robolectric.buildActivity(android_as.class).setup().get();
        ViewGroup group = gameGroup(activity);
        // Right after setup the engine has no options yet. They are logged only after 4000 ms of
        // main-looper time.
        assertTrue(Game.logs("EgretGameEngine", "options").isEmpty());
        Game.idle(4000);

        String options = Game.logs("EgretGameEngine", "options").get(0);
        // Without HOT_UPDATE_URL the bundled zip is the loader and updateUrl is empty. The regex
        // matches that as "=" followed by a comma or a closing brace.
        assertTrue(options, options.contains("egret.runtime.loaderUrl=game_code_2.0.7.010002.zip"));
        assertTrue(options, options.matches(".*egret\\.runtime\\.updateUrl=[,}].*"));
        assertTrue(Game.logs("EgretGameEngine", "registered").containsAll(Arrays.asList("WeChatLogin",
                "uploadUserAvatar", "TalkingDataEvent", "ThirdSDKLogin", "ThirdSDKPay", "ThirdSDKLogut",
                "ThirdSDKQuit", "exitGame", "getOpenUDID", "loadConfig", "HideViewGroup")));
        // The notice is gone; the engine view lies under the visible loading view.
        assertEquals(2, group.getChildCount());
        // Index 0 is the engine view, and index 1 is the loading view drawn above it.
        assertSame(util.mGameEngine.game_engine_get_view(), group.getChildAt(0));
        assertTrue(group.getChildAt(1) instanceof GameLoadingView);
        assertEquals(View.VISIBLE, group.getChildAt(1).getVisibility());

        // HideViewGroup removes only the loading view, so the engine view is left as the sole
        // child.
        Game.js("HideViewGroup", "{}");
        assertEquals(1, group.getChildCount());
        assertSame(util.mGameEngine.game_engine_get_view(), group.getChildAt(0));
    }

    @Test
    public void talkingDataStartsWithManifestSettingsAndGetsJsEvents() throws Exception {
        Game.start();
        // init is logged with the manifest's app id and channel, separated by a space.
        assertEquals(Arrays.asList("YOUR_TALKINGDATA_APP_ID huawei"), Game.logs("TalkingDataGA", "init"));
        Game.js("TalkingDataEvent", "{\"data\":{\"event_id\":\"level_up\",\"params\":{\"level\":3}}}");
        // The event's params reach onEvent as a map, logged as {level=3}.
        assertEquals(Arrays.asList("level_up {level=3}"), Game.logs("TalkingDataGA", "onEvent"));
    }

    /** Starts the game and waits for the engine options that the hot update leads to. */
    private static String startAndWaitForOptions() throws Exception {
        // The hot update ends on a background thread, so this polls for up to 100 rounds of 50 ms
        // real sleep plus 10 ms of looper time, about 5 seconds in all. The looper time lets the
        // posted game start run.
        Game.start();
        for (int i = 0; i < 100 && Game.logs("EgretGameEngine", "options").isEmpty(); i++) {
            Thread.sleep(50);
            Game.idle(10);
        }
        return Game.logs("EgretGameEngine", "options").get(0);
    }

    @Test
    public void hotUpdateRunsTheServersUpdateOrFallsBackToTheBundledGame() throws Exception {
        final String[] query = new String[1];
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/version", exchange -> {
            // Records the query the app sends so the test can check its parameters.
            query[0] = exchange.getRequestURI().getQuery();
            byte[] body = ("{\"update_url\":\"" + url + "/game\",\"version\":\"2.1.0\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set before start, since HotUpdate reads HOT_UPDATE_URL when the game loads.
        metaData().putString("HOT_UPDATE_URL", url + "/version");

        String options = startAndWaitForOptions();
        // The query carries gameId local and the installed versionName 2.0.7.
        assertEquals("gameId=local&version=2.0.7", query[0]);
        assertTrue(options, options.contains("egret.runtime.updateUrl=" + url + "/game"));
        // With an update URL the loader URL is empty, the reverse of the bundled start.
        assertTrue(options, options.matches(".*egret\\.runtime\\.loaderUrl=[,}].*"));
        Game.js("loadConfig", "{}");
        // The server's version becomes the one loadConfig reports.
        assertEquals("2.1.0", Game.received("loadConfigCB").get(0).getString("version"));

        // In the second run the server is gone, so the request fails and the bundled game starts
        // with 2.0.7. Nulling the field keeps stopServer from stopping the server again, and
        // clearing the log makes get(0) read the second start.
        server.stop(0);
        server = null;
        ShadowLog.clear();
        options = startAndWaitForOptions();
        assertTrue(options, options.contains("egret.runtime.loaderUrl=game_code_2.0.7.010002.zip"));
        Game.js("loadConfig", "{}");
        assertEquals("2.0.7", Game.received("loadConfigCB").get(0).getString("version"));
    }

    @Test
    public void navigationBarWorkaroundSizesContentToVisibleHeightAndFocusHidesBars() {
        // Makes the device report no hardware keys, meaning a navigation bar is present, the case
        // the workaround handles.
        ShadowSystemProperties.override("qemu.hw.mainkeys", "0");
        android_as activity = Robolectric.buildActivity(android_as.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        // Running the global layout listener sets the game group's height to the height of the
        // visible frame.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        assertTrue(visible.height() > 0);
        assertEquals(visible.height(), gameGroup(activity).getLayoutParams().height);

        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first shows that losing focus leaves them at 0 and that regaining
        // focus sets immersive sticky again.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        activity.onWindowFocusChanged(true);
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
