/*
 * Shared registry of no-argument OnUpdateCallBack listeners. notifyCallback calls each registered
 * one in order, and duplicates are ignored at registration.
 */
package com.dev.voice.recorder.free.fragment;

import java.util.ArrayList;

public class UpdateInformer {
    private ArrayList<OnUpdateCallBack> callBacks;

    private UpdateInformer() {
        callBacks = new ArrayList<>();
    }

    private static class UHolder {
        private static UpdateInformer _instance = new UpdateInformer();
    }

    /**
     * The instance is created when UHolder is first used, which happens on the first getInstance
     * call.
     */
    public static UpdateInformer getInstance() {
        return UHolder._instance;
    }

    public void registerUpdateInformer(OnUpdateCallBack callBack) {
        if (callBacks.contains(callBack)) {
            return;
        }
        callBacks.add(callBack);
    }

    /**
     * remove drops the first equal entry and does nothing if the listener was never registered.
     */
    public void unregisterUpdateInformer(OnUpdateCallBack callBack) {
        callBacks.remove(callBack);
    }

    public void notifyCallback() {
        for (OnUpdateCallBack callBack : callBacks) {
            callBack.callback();
        }

    }

    public interface OnUpdateCallBack {
        void callback();
    }

}
