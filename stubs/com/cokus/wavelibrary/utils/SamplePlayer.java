package com.cokus.wavelibrary.utils;

/**
 * Stand-in for the wavelibrary player (not served): the app only creates it for a sound file and
 * calls nothing on it.
 */
public class SamplePlayer {

    public SamplePlayer(SoundFile soundFile) {
    }
}
