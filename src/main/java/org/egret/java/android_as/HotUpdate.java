/*
 * Decides which game the engine loads: the version server's update URL and version, or the
 * installed versionName with an empty URL when there is no server or any step fails. doLoadGame
 * reads the settings on the caller's thread and runs the HTTP request on a new thread. Progress
 * updates and the final runGameAfterHotUpdate call are posted back to the activity's UI thread. A
 * loading view set beforehand shows how much of the answer has downloaded.
 */
package org.egret.java.android_as;

import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.egret.java.MyApplication;
import org.json.JSONObject;

/**
 * Asks the version server of meta-data HOT_UPDATE_URL for the game's update URL and version, then
 * starts the game through android_as.runGameAfterHotUpdate. With no server, or when it fails, the
 * bundled game runs with the app's versionName.
 */
public class HotUpdate {

    private final android_as mActivity;
    private final String mGameId;
    private GameLoadingView mLoadingView;

    public HotUpdate(android_as activity, String gameId) {
        mActivity = activity;
        mGameId = gameId;
    }

    public void setLoadingView(GameLoadingView loadingView) {
        mLoadingView = loadingView;
    }

    public void doLoadGame() {
        final String versionName = getVersionName();
        final String serverUrl = MyApplication.getMetaData("HOT_UPDATE_URL");
        // An absent or empty HOT_UPDATE_URL skips the network, and the bundled game starts at once
        // on the calling thread, not through a post.
        if (serverUrl == null || serverUrl.equals("")) {
            mActivity.runGameAfterHotUpdate("", versionName);
            return;
        }
        // The request runs off the calling thread. Both its success path and its catch end in a
        // runGameOnUiThread call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example: gameId local and version 2.0.7 give ?gameId=local&version=2.0.7,
                    // with both values URL-encoded. A missing update_url or version key throws
                    // JSONException and falls to the catch.
                    JSONObject answer = new JSONObject(get(serverUrl + "?gameId=" + URLEncoder.encode(mGameId, "UTF-8")
                            + "&version=" + URLEncoder.encode(versionName, "UTF-8")));
                    runGameOnUiThread(answer.getString("update_url"), answer.getString("version"));
                } catch (Exception e) {
                    e.printStackTrace();
                    runGameOnUiThread("", versionName);
                }
            }
        }).start();
    }

    private void runGameOnUiThread(final String updateUrl, final String version) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.runGameAfterHotUpdate(updateUrl, version);
            }
        });
    }

    /**
     * Returns the body as UTF-8 text. The finally block disconnects on every path, including the
     * throw for a status other than 200.
     */
    private String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and each read get 10 seconds before they throw.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("version server answered " + connection.getResponseCode());
            }
            // This is -1 when the server sends no Content-Length, and then no progress is
            // reported.
            int length = connection.getContentLength();
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
                if (length > 0) {
                    // Example: 512 of 2048 bytes read gives 512 * 100 / 2048 = 25. Each chunk read
                    // posts one update.
                    showProgress(os.size() * 100 / length);
                }
            }
            is.close();
            return os.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Does nothing when no loading view was set.
     */
    private void showProgress(final int percent) {
        if (mLoadingView == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingView.onProgress(percent);
            }
        });
    }

    /**
     * Returns an empty string when the package can't be found, so the query and the fallback still
     * get a value.
     */
    private String getVersionName() {
        try {
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
