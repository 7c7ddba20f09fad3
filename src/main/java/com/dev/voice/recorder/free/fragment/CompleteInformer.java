/*
 * Process-wide registry that passes a long value from each notifyCallback call to every registered
 * OnCompleteCallback, in the order they registered; listeners register once and unregister when
 * they no longer want calls.
 */
package com.dev.voice.recorder.free.fragment;

import java.util.ArrayList;

public class CompleteInformer {
    private ArrayList<OnCompleteCallback> callbacks;

    private CompleteInformer() {
        callbacks = new ArrayList<>();
    }

    private static class CompleteHolder {
        private static CompleteInformer _instance = new CompleteInformer();
    }

    public static CompleteInformer getInstance() {
        return CompleteHolder._instance;
    }

    /**
     * contains compares with equals, so registering the same listener twice keeps one entry, and
     * that listener gets one call per notify.
     */
    public void registerCompleteInformer(OnCompleteCallback callback) {
        if (callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
    }

    public void unregisterCompleteInformer(OnCompleteCallback callback) {
        callbacks.remove(callback);
    }

    public void notifyCallback( long time) {
        for (OnCompleteCallback callback : callbacks) {
            callback.callback( time);
        }
    }

    public interface OnCompleteCallback {
        void callback( long time);
    }

}
