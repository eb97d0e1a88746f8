/*
 * Initializes VK's SDK once as the app process starts, before any activity runs, so later SDK
 * calls find it ready.
 */
package com.almerel.almerel.wallcleanervk;

import android.app.Application;

import com.vk.sdk.VKSdk;

/**
 * Starts VK's SDK, which must be initialized from Application#onCreate and reads the app id from
 * the integer resource com_vk_sdk_AppId.
 */
public class WallCleanerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.initialize(this);
    }
}
