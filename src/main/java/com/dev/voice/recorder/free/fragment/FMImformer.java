package com.dev.voice.recorder.free.fragment;

import java.util.ArrayList;

/**
 * Singleton list of OnxxCallback listeners, notified after the audio quality setting is saved.
 * Duplicate registrations are ignored.
 */
public class FMImformer {
    private ArrayList<OnxxCallback> callbacks;

    private FMImformer() {
        callbacks = new ArrayList<>();
    }

    private static class Holder {
        private static FMImformer _instance = new FMImformer();
    }

    public static FMImformer getInstance() {
        return Holder._instance;
    }

    public void registerImformer(OnxxCallback callback) {
        if (callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
    }

    public void unregisterInformer(OnxxCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Runs in registration order. Listeners must not change the list during the loop.
     */
    public void notifyCallback() {
        for (OnxxCallback callback : callbacks) {
            callback.xxCallBack();
        }
    }

    public interface OnxxCallback {
        void xxCallBack();
    }

}
