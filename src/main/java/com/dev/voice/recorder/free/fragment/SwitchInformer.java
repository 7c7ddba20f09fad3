/*
 * Shared fan-out point for lists of Short samples. notifyCallback hands the same ArrayList to each
 * registered OnRecorderCallback in registration order, so a listener that changes the list changes
 * what later listeners see.
 */
package com.dev.voice.recorder.free.fragment;

import java.util.ArrayList;

public class SwitchInformer {
    private ArrayList<OnRecorderCallback> callbacks;

    private SwitchInformer() {
        callbacks = new ArrayList<>();
    }

    private static class Holder {
        private static SwitchInformer _instance = new SwitchInformer();
    }

    public static SwitchInformer getInstance() {
        return Holder._instance;
    }

    public void registerInformer(OnRecorderCallback callback) {
        if (callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
    }

    public void unregisterInformer(OnRecorderCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Listeners must not register or unregister during this loop, because changing the ArrayList
     * while it is iterated makes its iterator throw ConcurrentModificationException.
     */
    public void notifyCallback(ArrayList<Short> shorts) {
        for (OnRecorderCallback callback : callbacks) {
            callback.callback(shorts);
        }
    }

    public interface OnRecorderCallback {
        void callback(ArrayList<Short> shorts);
    }

}
