package com.zenraro.radioapp;

import android.app.Application;
import android.content.Context;

/**
 * Application class named in the manifest; it keeps the application context for code that has no
 * context of its own.
 */
public class MyApplication extends Application {

    /**
     * Null until onCreate runs; both getters return this same context.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }
}
