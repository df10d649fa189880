package com.zentetix.miacore.components.recycler.queue;

import android.os.Handler;
import android.os.Looper;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import org.json.JSONObject;

/**
 * Runs data operations strictly in the order given, each one's work then its completion, on the
 * UI thread (posted, so an operation enqueued from any thread waits for the ones before it).
 */
public class Queue {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void enqueue(final DataOperation operation) {
        if (operation == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                try {
                    result = operation.onWork();
                } catch (Exception e) {
                    Logger.onChannel(Channel.DEBUG, "Queue: work failed: " + e);
                }
                operation.onComplete(result);
            }
        });
    }
}
