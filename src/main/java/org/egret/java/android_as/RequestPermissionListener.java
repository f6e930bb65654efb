package org.egret.java.android_as;

/**
 * Told once whether a permission request of android_as was granted.
 */
public interface RequestPermissionListener {
    public void onComplete(boolean isSuccess);
}
