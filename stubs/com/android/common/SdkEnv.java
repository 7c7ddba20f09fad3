package com.android.common;

import android.app.Activity;

/**
 * Stand-in for the ads SDK's environment (not rebuilt): the activity last handed to the SDK.
 */
public class SdkEnv {
    private static Activity activity;

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity current) {
        activity = current;
    }
}
