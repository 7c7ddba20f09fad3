/*
 * AudioRecord subclass that passes all five constructor arguments to AudioRecord unchanged and
 * adds no behaviour.
 */
package com.dev.voice.recorder.free;

import android.media.AudioRecord;

class MyRecorder extends AudioRecord {

    public MyRecorder(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) throws IllegalArgumentException {
        super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
    }
}
