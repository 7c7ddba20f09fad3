package com.cokus.wavelibrary.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the wavelibrary sound file (not served): the 16-bit samples of a WAV file.
 */
public class SoundFile {
    private short[] samples;

    /**
     * Reads a WAV file with its 44-byte header; null when there is no such file.
     */
    public static SoundFile create(String fileName, Object progressListener) throws IOException {
        File file = new File(fileName);
        if (!file.isFile()) {
            return null;
        }
        SoundFile soundFile = new SoundFile();
        soundFile.samples = new short[(int) Math.max(0, (file.length() - 44) / 2)];
        try (InputStream in = new FileInputStream(file)) {
            in.skip(44);
            for (int i = 0; i < soundFile.samples.length; i++) {
                soundFile.samples[i] = (short) (in.read() | in.read() << 8);
            }
        }
        return soundFile;
    }
}
