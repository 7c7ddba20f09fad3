/*
 * Single shared list of OnIndexCallback listeners. notifyCallback passes one int to each in
 * registration order, and a listener keeps receiving it until it is unregistered.
 */
package com.dev.voice.recorder.free.fragment;

import java.util.ArrayList;

public class IndexInformer {
    private ArrayList<OnIndexCallback> callbacks;

    private IndexInformer() {
        callbacks = new ArrayList<>();
    }

    /**
     * Holder is loaded only on the first getInstance call, and class initialisation runs once, so
     * exactly one IndexInformer exists.
     */
    private static class Holder {
        private static IndexInformer _instance = new IndexInformer();
    }

    public static IndexInformer getInstance() {
        return Holder._instance;
    }

    public void registerIndexInformer(OnIndexCallback callback) {
        if (callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
    }

    public void unregisterIndexInformer(OnIndexCallback callback) {
        callbacks.remove(callback);
    }

    public void notifyCallback( int index) {
        for (OnIndexCallback callback : callbacks) {
            callback.callback( index);
        }
    }

    public interface OnIndexCallback {
        void callback( int index);
    }

}
