package org.egret.java;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.egret.java.android_as.ThirdSDK;

public class MyApplication extends Application {

    private static MyApplication instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: ThirdSDK reads meta-data through getMetaData when its class loads.
        instance = this;
        ThirdSDK.initWithApplication(this);
    }

    /**
     * The manifest's application meta-data, read at each call. Null when it cannot be read.
     */
    private static Bundle getMetaDataBundle() {
        try {
            return instance.getPackageManager().getApplicationInfo(instance.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The value as a String whatever its stored type (an all-digit value is stored as an int),
     * or null when it is absent.
     */
    public static String getMetaData(String name) {
        Bundle metaData = getMetaDataBundle();
        Object value = (metaData == null) ? null : metaData.get(name);
        return (value == null) ? null : String.valueOf(value);
    }

    public static int getIntMetaData(String name) {
        Bundle metaData = getMetaDataBundle();
        return (metaData == null) ? 0 : metaData.getInt(name);
    }
}
