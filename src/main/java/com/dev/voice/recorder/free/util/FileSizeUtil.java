package com.dev.voice.recorder.free.util;

import java.io.File;

public class FileSizeUtil {
    /**
     * Size of a file, or of all files under a folder, in the unit of sizeType (1 B, 2 KB, 3 MB,
     * 4 GB), rounded to two decimals.
     */
    public static double getFileOrFilesSize(String filePath, int sizeType) {
        double size = sizeOf(new File(filePath)) / Math.pow(1024, sizeType - 1);
        return Math.round(size * 100) / 100.0;
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
