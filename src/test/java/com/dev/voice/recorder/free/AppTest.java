package com.dev.voice.recorder.free;

import android.app.Notification;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dev.voice.recorder.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host setup shared by the tests: external storage in a folder whose path holds no "_"
 * (Robolectric's own temp folders do, and segment paths are split on it), one a test run, emptied
 * for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "voicerecorder-" + System.nanoTime());

    @Before
    public void mountStorage() {
        deleteTree(STORAGE);
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The content of the dialog shown last.
     */
    protected static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * The resource an ImageView shows.
     */
    protected static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    protected static View noticeView(Notification notification) {
        Context context = RuntimeEnvironment.getApplication();
        return notification.contentView.apply(context, new FrameLayout(context));
    }

    /**
     * The image of a notice's pause/resume button.
     */
    protected static int noticeButton(Notification notification) {
        return imageOf(noticeView(notification).findViewById(R.id.image));
    }

    @AfterClass
    public static void removeStorage() {
        deleteTree(STORAGE);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
