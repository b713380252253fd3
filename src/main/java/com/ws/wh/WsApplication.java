package com.ws.wh;

import android.app.Application;
import android.support.v7.app.AppCompatDelegate;

import com.google.android.gms.ads.MobileAds;

/**
 * Runs once per process before any activity. It turns on vector drawables from resources and
 * starts the ads SDK.
 */
public class WsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        MobileAds.initialize(this,
                "ca-app-pub-0000000000000000~0000000000");
    }
}
