/*
 * Free space on external storage comes from StatFs: the count of blocks available to the app times
 * the block size, both read as longs.
 */
package com.dev.voice.recorder.free.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

public class MMTool {

    /**
     * Free bytes on external storage.
     */
    public static long getSDAvailableSize(Context context) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
