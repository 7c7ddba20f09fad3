/*
 * Splash screen that shows its layout, then after two seconds opens DevMainActivity and finishes,
 * so the splash does not stay in the back stack.
 */
package com.dev.voice.recorder.free;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.dev.voice.recorder.R;

public class DevLoadingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Replaces the C1 status bar colour set by BaseActivity.onCreate, so it must come
            // after super.onCreate.
            getWindow().setStatusBarColor(Color.parseColor("#0A6CF1"));
        }
        setContentView(R.layout.activity_splash);
        jumpToMainActivity();
    }

    private void jumpToMainActivity() {

        // The Handler is created on the main thread in onCreate, so the runnable runs there after
        // 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A splash that was left or closed during the delay opens nothing.
                if (isFinishing() || isDestroyed()) return;
                Log.e("klt", "jumpToMainActivity: jumpToMainActivity");
                Intent intent = new Intent(DevLoadingActivity.this, DevMainActivity.class);
                startActivity(intent);
                finish();
                }
        }, 2000);
    }
}
