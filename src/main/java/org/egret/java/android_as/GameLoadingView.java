/*
 * A full-screen frame with a dark background and a horizontal progress bar, centred vertically
 * with 80-pixel side margins; HotUpdate feeds it the download percentage of the version server's
 * answer.
 */
package org.egret.java.android_as;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Plain loading screen shown over the game until JS calls HideViewGroup.
 */
public class GameLoadingView extends FrameLayout {

    private ProgressBar progressBar;

    public GameLoadingView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x1E, 0x2A, 0x38));
        // The horizontal style makes a determinate bar, and a maximum of 100 lets onProgress pass
        // a percent straight through.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.leftMargin = params.rightMargin = 80;
        addView(progressBar, params);
    }

    /**
     * HotUpdate calls this through runOnUiThread.
     */
    public void onProgress(int percent) {
        progressBar.setProgress(percent);
    }
}
