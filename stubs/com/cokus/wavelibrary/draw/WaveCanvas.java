package com.cokus.wavelibrary.draw;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the wavelibrary recorder (not served). Start reads the AudioRecord on a thread of
 * its own, writes the samples as 16-bit little-endian PCM to
 * {@code <path>/<audioName><index_max><index>.pcm} and hands each buffer of samples to the
 * listener on the main thread. Pause, Stop and delete end the segment and release the record.
 */
public class WaveCanvas {
    public int baseLine;
    private final OnUpdateListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean recording;
    private Thread thread;
    private AudioRecord audioRecord;

    public WaveCanvas(Context context, boolean isDay, OnUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * The segment files of the take. Nothing to keep: the caller chains and merges them itself.
     */
    public void setPcmList(ArrayList<String> pcmList) {
    }

    public void Start(final AudioRecord audioRecord, final int recBufSize, String audioName, String path, String date,
                      Handler.Callback callback, boolean restart, int index, Integer index_max, int width, String name) {
        finishSegment();
        final String file = path + "/" + audioName + index_max + index + ".pcm";
        this.audioRecord = audioRecord;
        recording = true;
        audioRecord.startRecording();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(audioRecord, recBufSize / 2, file);
            }
        });
        thread.start();
    }

    private void record(AudioRecord audioRecord, int bufferShorts, String file) {
        short[] buffer = new short[bufferShorts];
        try (FileOutputStream out = new FileOutputStream(file)) {
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    break;
                } else if (read == 0) {
                    continue;
                }
                byte[] bytes = new byte[read * 2];
                final ArrayList<Short> samples = new ArrayList<>(read);
                for (int i = 0; i < read; i++) {
                    bytes[2 * i] = (byte) buffer[i];
                    bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
                    samples.add(buffer[i]);
                }
                out.write(bytes);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdate(samples);
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the reading thread, waits until the segment file is written, and releases the record.
     */
    private void finishSegment() {
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    public void Pause() {
        finishSegment();
    }

    public void Stop() {
        finishSegment();
    }

    public void delete() {
        finishSegment();
    }

    public interface OnUpdateListener {
        void onUpdate(ArrayList<Short> list);
    }
}
