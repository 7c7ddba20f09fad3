package com.dev.voice.recorder.free.util;

import com.dev.voice.recorder.free.bean.RecFile;

/**
 * Take state handed from the recording screen to DevRecorderService.
 */
public class Save {
    public static boolean restart;
    public static int index;
    public static RecFile recFile;
}
