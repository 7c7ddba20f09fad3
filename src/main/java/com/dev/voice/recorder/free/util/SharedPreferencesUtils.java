/*
 * Keeps all values in the private "share_data" file, opened again on each call; saveData picks the
 * putter and getData the getter by instanceof checks on the value or default.
 */
package com.dev.voice.recorder.free.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one preferences file. The type of a value follows the default it is read with
 * and the object it is saved from.
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "share_data";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveData(Context context, String key, Object data) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (data instanceof Integer) {
            editor.putInt(key, (Integer) data);
        } else if (data instanceof Boolean) {
            editor.putBoolean(key, (Boolean) data);
        } else if (data instanceof Long) {
            editor.putLong(key, (Long) data);
        } else if (data instanceof Float) {
            editor.putFloat(key, (Float) data);
        } else {
            // Other types, such as Double or String, are stored through toString(); null goes to
            // putString, which removes the key.
            editor.putString(key, data == null ? null : data.toString());
        }
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // read right after sees the new value.
        editor.apply();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getData(Context context, String key, T defValue) {
        SharedPreferences sp = preferences(context);
        Object value;
        if (defValue instanceof Integer) {
            value = sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Long) {
            value = sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            value = sp.getFloat(key, (Float) defValue);
        } else {
            // Any other default, null included, is read as a string, so it must be a String or
            // null here.
            value = sp.getString(key, (String) defValue);
        }
        // A value stored under another type than the default's makes the getter throw
        // ClassCastException. For example, "luminance_index" read with 2 returns an Integer.
        return (T) value;
    }
}
