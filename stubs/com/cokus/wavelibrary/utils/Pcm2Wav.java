package com.cokus.wavelibrary.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Stand-in for the wavelibrary converter (not served): joins 16-bit mono PCM files into one WAV.
 */
public class Pcm2Wav {

    /**
     * Writes the PCM files in list order behind a 44-byte WAV header for mono 16-bit samples at
     * sampleRate; the header's sizes count the bytes copied. Gives false when a file cannot be
     * read or the WAV cannot be written.
     */
    public static boolean mergePCMFilesToWAVFile(List<String> filePathList, String destinationPath, int sampleRate) {
        try (RandomAccessFile out = new RandomAccessFile(destinationPath, "rw")) {
            out.setLength(0);
            out.seek(44);
            long dataSize = 0;
            byte[] buffer = new byte[8192];
            for (String path : filePathList) {
                try (InputStream in = new FileInputStream(path)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        dataSize += n;
                    }
                }
            }
            out.seek(0);
            out.write(header(dataSize, sampleRate));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static byte[] header(long dataSize, int sampleRate) {
        int channels = 1;
        int bitsPerSample = 16;
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        byte[] h = new byte[44];
        ascii(h, 0, "RIFF");
        int32(h, 4, dataSize + 36);
        ascii(h, 8, "WAVE");
        ascii(h, 12, "fmt ");
        int32(h, 16, 16);
        int16(h, 20, 1);
        int16(h, 22, channels);
        int32(h, 24, sampleRate);
        int32(h, 28, byteRate);
        int16(h, 32, channels * bitsPerSample / 8);
        int16(h, 34, bitsPerSample);
        ascii(h, 36, "data");
        int32(h, 40, dataSize);
        return h;
    }

    private static void ascii(byte[] h, int at, String s) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) s.charAt(i);
        }
    }

    private static void int32(byte[] h, int at, long v) {
        int16(h, at, (int) v);
        int16(h, at + 2, (int) (v >> 16));
    }

    private static void int16(byte[] h, int at, int v) {
        h[at] = (byte) v;
        h[at + 1] = (byte) (v >> 8);
    }
}
