package com.dev.voice.recorder.free;

import android.os.Environment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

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
