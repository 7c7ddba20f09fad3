/*
 * Base for the app's screens. It passes each lifecycle callback to AndroidSdk after the
 * framework's own, draws content under a coloured status bar and hides the navigation bar where
 * one exists. showFullStart lets a subclass call AndroidSdk.showFullAd either at once or at most
 * once per interval; the last show time is kept in PreData under a key the caller chooses, and the
 * interval comes from AndroidSdk.getExtraData().
 */
package com.dev.voice.recorder.free;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.android.client.AndroidSdk;
import com.dev.voice.recorder.R;
import com.dev.voice.recorder.free.util.PreData;
import com.dev.voice.recorder.free.util.SharedPreferencesUtils;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferencesUtils.getData(this,"is_day",false);

        super.onCreate(savedInstanceState);
        AndroidSdk.onCreate(this, new AndroidSdk.Builder());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // On Lollipop and later the layout extends under the status bar, and the bar itself
            // takes colour C1; a subclass can set another colour after super.onCreate.
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.C1));

        }

        // The hide flags also carry the layout-fullscreen and stable bits set above, so replacing
        // the flags here keeps that layout.
        if (checkDeviceHasNavigationBar(this)){
            setHideVirtualKey(getWindow());
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidSdk.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AndroidSdk.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AndroidSdk.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AndroidSdk.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndroidSdk.onDestroy();
    }

    /**
     * With an empty key the call is never throttled. Otherwise the stored time decides: -1 resets
     * the key to 0 and skips this call, 0 shows at once and records now, and any other value shows
     * only once the elapsed milliseconds reach the key's extra-data value times 1000.
     */
    public void showFullStart(String screen, String showName) {
        if (TextUtils.isEmpty(showName)){
            AndroidSdk.showFullAd(screen);
            return;
        }

        long lastPopAdTime = PreData.getDB(this, showName, 0L);
        if (lastPopAdTime==-1){
            PreData.putDB(this, showName, 0L);
            return;
        }
        long l = System.currentTimeMillis();
        Log.e("chfq","====lastPopAdTime===="+lastPopAdTime);
        if (lastPopAdTime==0){
            AndroidSdk.showFullAd(screen);
            PreData.putDB(this, showName, l);
            return;
        }
        try {
            JSONObject jsonObject=new JSONObject(AndroidSdk.getExtraData());
            // A missing key gives 0, so the check below always passes. Example: a value of 30 with
            // 20000 ms since the last show gives 20000 < 30000, so nothing is shown; after 30000
            // ms it shows and the stored time is reset.
            long minute =jsonObject.optLong(showName);
            long time=l-lastPopAdTime;
            Log.e("chfq","minute="+minute+"=time="+time);
            if (l-lastPopAdTime>=minute*1000){
                Log.e("chfq","====l - lastPopAdTime=====");
                AndroidSdk.showFullAd(screen);
                PreData.putDB(this, showName, l);
            }
        }catch (Exception e){
            // missing or malformed extra data: skip the interval ad
        }

    }

    /**
     * From KitKat on, IMMERSIVE_STICKY hides the navigation bar and lets a swipe bring it back
     * briefly; older versions use LOW_PROFILE. The call replaces every earlier visibility flag on
     * the decor view.
     */
    public static void setHideVirtualKey(Window window){
        int uiOptions;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        window.getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * The framework resource config_showNavigationBar gives the default. The system property
     * qemu.hw.mainkeys, read through reflection, overrides it: "1" means no bar, "0" forces a bar,
     * and any other value keeps the default.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            // system property not readable: keep the resource value
        }
        return hasNavigationBar;
    }

}
