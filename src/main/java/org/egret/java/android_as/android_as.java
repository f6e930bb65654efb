/*
 * Hosts a game engine inside a full-screen activity and bridges it to native features. onCreate
 * builds a FrameLayout holding a notice view and a hidden loading view. When the notice's fade-out
 * ends, initGameEngine creates the engine and starts HotUpdate. runGameAfterHotUpdate then sets
 * the engine options, registers the JavaScript-callable APIs through util and puts the engine view
 * at the bottom of the layout. Lifecycle calls reach the engine only once engineInited is set, and
 * each permission request is tracked in a map keyed by a counter until its result arrives.
 */
package org.egret.java.android_as;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.json.JSONException;
import org.json.JSONObject;

public class android_as extends Activity {
    protected static final String TAG = "android_as";

    /**
     * Loader used when runGameAfterHotUpdate receives no update URL.
     */
    private static final String EGRET_PUBLISH_ZIP = "game_code_2.0.7.010002.zip";
    private static final String EGRET_ROOT = "egret";
    private String egretRoot;
    private String gameId;
    private String loaderUrl;
    private String updateUrl;
    /**
     * Read only by getGameOptions; when true, extra plugin options are passed to the engine.
     */
    private boolean bUsingPlugin = false;
    /**
     * Set at the end of runGameAfterHotUpdate. It guards every engine lifecycle call, so a pause,
     * resume or exit that comes before the engine is initialised never touches it.
     */
    private boolean engineInited = false;
    private EgretGameEngine gameEngine;
    private GameLoadingView loadingView;
    private FrameLayout viewGroup;
    private View noticeView;
    private HotUpdate hotUpdate = null;
    /**
     * Next request code for a permission request. It is advanced after each request, so pending
     * listeners never share a key.
     */
    private int mRequestPermissionCode;
    /**
     * Pending permission listeners keyed by the request code as a string;
     * onRequestPermissionsResult removes each entry when its result arrives.
     */
    private Map<String, RequestPermissionListener> mRequestPermissionListeners;
    private static boolean UseCustomHotUpdate = true;


    private interface IRuntimeInterface {
        public void callback(String message);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before anything can call requestPermission, because that method writes into the
        // map created here.
        initRequestPermission();
        ThirdSDK.initWithActivity(this);

        // 全屏处理
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 防止锁屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 隐藏状态栏
        NavigationBarStatusBar(this, true);
        // 判断是否存在虚拟键
        if (checkDeviceHasNavigationBar(this)) {
            // 适配全面虚拟键按钮
            AndroidBug54971Workaround.assistActivity(findViewById(android.R.id.content));
        }
        // Content is set only after the window features and flags above, because
        // requestWindowFeature has to come before setContentView.
        viewGroup = new FrameLayout(this);
        setContentView(viewGroup);
        // The notice is added first and the loading view is stacked above it; the loading view
        // stays invisible until initGameEngine shows it.
        addNoticeView();
        addLoadingView();
    }

    public void initGameEngine(){
        // The engine root is a directory under the app's private files directory.
        egretRoot = new File(getFilesDir(), EGRET_ROOT).getAbsolutePath();

        gameId = "local";
        gameEngine = new EgretGameEngine();
        // The loading view is handed to HotUpdate before doLoadGame starts.
        hotUpdate = new HotUpdate(this, gameId);
        hotUpdate.setLoadingView(loadingView);
        hotUpdate.doLoadGame();
        loadingView.setVisibility(View.VISIBLE);
    }

    public void runGameAfterHotUpdate(String _updateUrl, String version) {
        // A null or empty URL runs the bundled zip as the loader; any other value leaves the
        // loader empty and points the engine at the URL. For example, passing "" gives loaderUrl =
        // EGRET_PUBLISH_ZIP and updateUrl = "".
        if (_updateUrl == null || _updateUrl.equals("")){
            loaderUrl = EGRET_PUBLISH_ZIP;
            updateUrl = "";
        } else {
            loaderUrl = "";
            updateUrl = _updateUrl;
        }

        // Options must be set before game_engine_init. setInterfaces also has to run before init,
        // because util needs the engine reference to register the JS APIs.
        HashMap options = getGameOptions();
        gameEngine.game_engine_set_options(options);
        setInterfaces(version);
        gameEngine.game_engine_init(this);
        engineInited = true;
        View gameEngineView = gameEngine.game_engine_get_view();
        // Index 0 puts the engine view beneath the loading view, which stays on top until the
        // HideViewGroup API removes it.
        viewGroup.addView(gameEngineView,0);
    }

    public void addNoticeView(){
        noticeView = LayoutInflater.from(this).inflate(R.layout.notice_view, null);
        viewGroup.addView(noticeView);
        // Fades the notice from opaque to transparent after a 2000 ms delay over 1000 ms, so the
        // notice shows for about 3 seconds before the engine starts.
        AlphaAnimation alphaAni = new AlphaAnimation(1.0f, 0.0f);
        alphaAni.setStartOffset(2000);
        alphaAni.setDuration(1000);
        alphaAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Within this class the engine is started only here, so nothing is created until
                // the notice animation finishes.
                initGameEngine();
                noticeView.clearAnimation();
                removeNoticeView();
            }
        });
        noticeView.startAnimation(alphaAni);
    }

    public void removeNoticeView(){
        if (noticeView != null) {
            viewGroup.removeView(noticeView);
        }
    }

    public void addLoadingView(){
        loadingView = new GameLoadingView(this);
        loadingView.setVisibility(View.INVISIBLE);
        viewGroup.addView(loadingView);
    }

    public void removeLoadingView(){
        if (loadingView != null) {
            viewGroup.removeView(loadingView);
        }
    }

    /**
     * 检查该手机是否有虚拟导航栏
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        // Starts from the system resource config_showNavigationBar, then lets the system property
        // override it: "1" forces false, "0" forces true, and any other value keeps the resource
        // value. Any exception is swallowed, and the value computed up to that point is returned.
        boolean hasNavigationBar = false;
        try {
            Resources rs = context.getResources();
            int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
            if (id > 0) {
                hasNavigationBar = rs.getBoolean(id);
            }
            // SystemProperties is reached through reflection; its static get is invoked with the
            // class object passed as the receiver.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    /**
     * 隐藏状态栏和导航栏
     */
    public static void NavigationBarStatusBar(Activity activity, boolean hasFocus) {
        // Applies only on KITKAT and later. With hasFocus false nothing changes, so the hidden
        // bars are re-applied each time the window regains focus.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION /*hide navigation bar*/
                    | View.SYSTEM_UI_FLAG_FULLSCREEN /*hide status bar*/
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        NavigationBarStatusBar(this, hasFocus);
    }

    /**
     * 设置接口
     */
    private void setInterfaces(final String service_version) {
        // util must be initialised before initSdk, because addJsApi does nothing while util has no
        // engine.
        util.init(gameEngine, this, service_version);
        initSdk();
    }

    /**
     * 退出游戏
     */
    private void exitGame() {
        // The engine is stopped only if it was initialised; finish runs either way.
        if (engineInited)
            gameEngine.game_engine_onStop();
        finish();
    }

    private HashMap getGameOptions() {
        // Builds the options the engine reads at init. loaderUrl and updateUrl are filled by
        // runGameAfterHotUpdate, so this must be called after they are set.
        HashMap options = new HashMap();
        options.put("egret.runtime.egretRoot", egretRoot);
        options.put("egret.runtime.gameId", gameId);
        options.put("egret.runtime.loaderUrl", loaderUrl);
        options.put("egret.runtime.updateUrl", updateUrl);

        if (this.bUsingPlugin) {
            // Only when bUsingPlugin is set: requests the GL2 JNI view and passes the plugin
            // configuration as a JSON-like string.
            String pluginConf = "{'plugins':[{'name':'androidca','class':'org.egret.egretframeworknative.CameraAudio','types':'jar,so'}]}";
            options.put("egret.runtime.gl2jniview", "true");
            options.put("egret.runtime.pluginconfiguration", pluginConf);
        }
        return options;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Engine calls are skipped until runGameAfterHotUpdate has run; the SDK calls happen
        // regardless.
        if (engineInited)
            gameEngine.game_engine_onPause();
        TalkingDataGA.onPause(this);
        ThirdSDK.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (engineInited)
            gameEngine.game_engine_onResume();
        TalkingDataGA.onResume(this);
        ThirdSDK.onResume();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is reported to the script side as {"keycode": n} before the local
        // handling below.
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("keycode", keyCode);
            util.callJS("onNativeKeyDown", jsObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (keyCode) {
            // Back is consumed, so the default finish does not happen; exitGame is the JS-callable
            // way to close the activity.
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ThirdSDK.onActivityResult(requestCode, resultCode, data);
        Log.d("AppActivity", "resultCode : " + resultCode);
        // The SDK receives every result first. Only successful results for codes 101 to 103 are
        // then passed to the upload handlers.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101:
                    UpyunUpload.onActivityResult101(requestCode, resultCode, data);
                    break;
                case 102:
                    UpyunUpload.onActivityResult102(requestCode, resultCode, data);
                    break;
                case 103:
                    UpyunUpload.onActivityResult103(requestCode, resultCode, data);
                    break;
            }
        }
    }

    /**
     * Registers the JS-callable APIs. The engine invokes each name's callback with the message
     * parsed as JSON.
     */
    private void initSdk() {
        WeChat.init(this);
        UpyunUpload.initSDK(this);
        TalkingData.initJSListener(this);
        ThirdSDK.initJSListener();

        util.addJsApi("exitGame", new util.JsApiCallBack() {
            @Override
            public void callback(final JSONObject args) {
                exitGame();
            }
        });
        util.addJsApi("getOpenUDID", new util.JsApiCallBack() {
            @Override
            public void callback(final JSONObject args) {
                util.getOpenUDID();
            }
        });
        util.addJsApi("loadConfig", new util.JsApiCallBack() {
            @Override
            public void callback(final JSONObject args) {
                util.loadConfig();
            }
        });
        // Removes the loading overlay added in onCreate, exposing the engine view beneath it.
        util.addJsApi("HideViewGroup", new util.JsApiCallBack() {
            @Override
            public void callback(final JSONObject args) {
                removeLoadingView();
            }
        });
    }

    public String getWritePath() {
        return this.getFilesDir().getAbsolutePath();
    }

    private void initRequestPermission() {
        mRequestPermissionListeners = new HashMap<String, RequestPermissionListener>();
        mRequestPermissionCode = 0;
    }

    void requestPermission(String permissionName, RequestPermissionListener listener) {
        // A permission that is already granted completes at once with true and uses no request
        // code. Otherwise the listener is stored under the current code, which is then advanced;
        // for example, the first two requests use codes 0 and 1.
        if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
            this.mRequestPermissionListeners.put(String.valueOf(mRequestPermissionCode), listener);
            ActivityCompat.requestPermissions(this, new String[]{
                    permissionName
            }, this.mRequestPermissionCode);
            this.mRequestPermissionCode++;
        } else {
            listener.onComplete(true);
        }
    }

    void requestSomePermissions(String[] permissions, RequestPermissionListener listener) {
        // Only permissions not yet granted are requested, all in one call under a single code. If
        // every permission is granted, or the array is empty, the listener gets true at once.
        ArrayList<String> needRequestPermissions = new ArrayList<String>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissions.add(permission);
            }
        }

        if (needRequestPermissions.size() > 0) {
            this.mRequestPermissionListeners.put(String.valueOf(mRequestPermissionCode), listener);
            String[] requestPermissions = new String[needRequestPermissions.size()];
            needRequestPermissions.toArray(requestPermissions);
            ActivityCompat.requestPermissions(
                    this,
                    requestPermissions,
                    this.mRequestPermissionCode
            );
            this.mRequestPermissionCode++;
        } else {
            listener.onComplete(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes with no stored listener are ignored. The listener is taken out at its result, as no
        // second result comes for the same code. One non-granted result reports false and returns
        // at once; an empty result (the request was cancelled) reports false too.
        RequestPermissionListener listener = this.mRequestPermissionListeners.remove(String.valueOf(requestCode));
        if (listener != null) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listener.onComplete(false);
                    return;
                }
            }

            listener.onComplete(grantResults.length > 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // SDK teardown runs only when this activity is the root of its task.
        if (isTaskRoot()){
            ThirdSDK.onDestroy();
        }
    }
}
