/*
 * Keeps one shared list of quality listeners that components add and remove, and notifyCallback
 * calls each listener in the order it was registered.
 */
package com.dev.voice.recorder.free.fragment;

import java.util.ArrayList;

/**
 * Singleton list of OnQualityCallback listeners, notified after the audio quality setting is saved.
 * Duplicate registrations are ignored.
 */
public class QualityInformer {
    private ArrayList<OnQualityCallback> callbacks;

    private QualityInformer() {
        callbacks = new ArrayList<>();
    }

    /**
     * The nested holder builds the instance on the first getInstance call, and JVM class
     * initialization runs that creation only once, even across threads.
     */
    private static class Holder {
        private static QualityInformer _instance = new QualityInformer();
    }

    public static QualityInformer getInstance() {
        return Holder._instance;
    }

    public void registerInformer(OnQualityCallback callback) {
        if (callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
    }

    public void unregisterInformer(OnQualityCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Listeners must not register or unregister during this loop, or the ArrayList iterator throws
     * ConcurrentModificationException.
     */
    public void notifyCallback() {
        for (OnQualityCallback callback : callbacks) {
            callback.qualityCallBack();
        }
    }

    public interface OnQualityCallback {
        void qualityCallBack();
    }

}
