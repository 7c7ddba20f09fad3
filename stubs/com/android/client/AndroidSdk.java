package com.android.client;

import android.app.Activity;
import android.util.Log;

import com.android.common.SdkEnv;

/**
 * Stand-in for the ads and analytics SDK (not rebuilt): lifecycle calls keep the current activity
 * for SdkEnv, ads and events are only logged, there are no remote settings, and GDPR applies only
 * where a test says so.
 */
public class AndroidSdk {
    private static final String TAG = "AndroidSdk";
    private static boolean gdpr;

    public static class Builder {
    }

    public static void onCreate(Activity activity, Builder builder) {
        SdkEnv.setActivity(activity);
    }

    public static void onResume(Activity activity) {
        SdkEnv.setActivity(activity);
    }

    public static void onPause() {
    }

    public static void onStart() {
    }

    public static void onStop() {
    }

    public static void onDestroy() {
    }

    public static void showFullAd(String tag) {
        Log.i(TAG, "showFullAd " + tag);
    }

    public static void track(String category, String action, String label, int value) {
        Log.i(TAG, "track " + category + " " + action + " " + label + " " + value);
    }

    /**
     * Remote settings as JSON; none here.
     */
    public static String getExtraData() {
        return "{}";
    }

    public static boolean hasGDPR() {
        return gdpr;
    }

    /**
     * For tests only: whether the SDK says GDPR applies.
     */
    public static void setGDPR(boolean applies) {
        gdpr = applies;
    }

    public static void resetGDPR() {
        Log.i(TAG, "resetGDPR");
    }
}
