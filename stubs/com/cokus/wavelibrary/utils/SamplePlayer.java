package com.cokus.wavelibrary.utils;

/**
 * Stand-in for the wavelibrary player (not served): holds the sound file it would play; the app
 * calls nothing else on it.
 */
public class SamplePlayer {
    private final SoundFile soundFile;

    public SamplePlayer(SoundFile soundFile) {
        this.soundFile = soundFile;
    }
}
