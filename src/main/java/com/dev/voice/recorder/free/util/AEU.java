package com.dev.voice.recorder.free.util;

import android.os.Environment;

import java.io.File;

/**
 * Where recordings go and the sample rate of the next one.
 */
public class AEU {
    /**
     * Holds no "_", since segment paths are chained with "_" in "savePcmPath".
     */
    public static final String DATA_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceRecorder";

    /**
     * Sample rate in Hz; 16000 matches the default quality index 1 until the settings set it.
     */
    public static int VARIATE_FREQUENCY = 16000;

    public static void createDirectory() {
        new File(DATA_DIRECTORY).mkdirs();
    }
}
