/*
 * Plain AppCompatActivity that only shows the activity_test layout; unlike the other screens, it
 * does not extend BaseActivity.
 */
package com.dev.voice.recorder.free;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dev.voice.recorder.R;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }

}
