package com.dev.voice.recorder.free.util;

import android.content.Context;

/**
 * Stored times, kept in the same preferences as SharedPreferencesUtils.
 */
public class PreData {

    public static long getDB(Context context, String key, long defValue) {
        return SharedPreferencesUtils.getData(context, key, defValue);
    }

    public static void putDB(Context context, String key, long value) {
        SharedPreferencesUtils.saveData(context, key, value);
    }
}
