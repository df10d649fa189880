package com.zentetix.miacore.core;

import com.zentetix.miacore.utils.TaskBuilder;

/**
 * A background job reporting to an OnBaseAsyncTaskListener: onPreExecute when it starts, then on
 * the main thread onError (when the work failed), onPostExecute, and the task's onFinished.
 */
public abstract class BaseAsyncTask {

    public interface OnBaseAsyncTaskListener {
        void onPreExecute();

        void onPostExecute();

        void onError();
    }

    protected final OnBaseAsyncTaskListener listener;
    private boolean succeeded;

    protected BaseAsyncTask(OnBaseAsyncTaskListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on a worker thread; false reports an error.
     */
    protected abstract boolean doInBackground();

    /**
     * Runs on the main thread after the work.
     */
    protected abstract void onFinished();

    public void run() {
        new TaskBuilder().addPreOperation(new TaskBuilder.PreOperation() {
            @Override
            public void doWork() {
                if (listener != null) {
                    listener.onPreExecute();
                }
            }
        }).addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                succeeded = doInBackground();
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                if (listener != null) {
                    if (!succeeded) {
                        listener.onError();
                    }
                    listener.onPostExecute();
                }
                onFinished();
            }
        }).build().run();
    }
}
