package org.egret.java.android_as;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * On devices with a navigation bar, keeps the content's first child as tall as the visible part
 * of the window (Android issue 54971).
 */
public class AndroidBug54971Workaround {

    private final View mContent;
    private int usableHeightPrevious;

    /**
     * Called before setContentView, so the child is looked up at each layout.
     */
    public static void assistActivity(View content) {
        new AndroidBug54971Workaround(content);
    }

    private AndroidBug54971Workaround(View content) {
        mContent = content;
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.height();
        View child = ((ViewGroup) mContent).getChildAt(0);
        if (child != null && usableHeightNow != usableHeightPrevious) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.height = usableHeightNow;
            child.setLayoutParams(params);
            usableHeightPrevious = usableHeightNow;
        }
    }
}
