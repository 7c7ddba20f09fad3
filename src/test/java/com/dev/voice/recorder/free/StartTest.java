/*
 * Checks under Robolectric that the splash activity delays its launch of the main activity, then
 * finishes itself, and that the main activity built from that launch intent shows its key views.
 */
package com.dev.voice.recorder.free;

import android.content.Intent;

import com.dev.voice.recorder.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void splashOpensTheMainScreenWithItsThreeTabs() {
        DevLoadingActivity splash = Robolectric.setupActivity(DevLoadingActivity.class);
        // Nothing has been launched right after setup, so the hand-off must be delayed, not
        // immediate.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Advancing the main looper two seconds releases the delayed launch; a longer delay would
        // leave started null.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(DevMainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        DevMainActivity main = Robolectric.buildActivity(DevMainActivity.class, started).setup().get();
        assertNotNull(main.findViewById(R.id.btn_complete));
        assertNotNull(main.findViewById(R.id.recycler));
        assertNotNull(main.findViewById(R.id.tv_audio_quality));
    }
}
