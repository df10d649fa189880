/*
 * Collects operations into three ordered lists and turns them into a Task. Running the Task
 * executes the pre operations on the calling thread and hands the work operations to a shared
 * cached pool of daemon threads. It then posts the post operations to the main looper. A built
 * Task holds its own copies of the lists, so operations added to the builder afterwards do not
 * change it.
 */
package com.zentetix.miacore.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Builds a background task from operations: the pre operations run on the calling thread when the
 * task is run, the work operations on a worker thread, then the post operations on the main
 * thread.
 */
public class TaskBuilder {

    public interface PreOperation {
        void doWork();
    }

    public interface WorkOperation {
        void doWork();
    }

    public interface PostOperation {
        void doWork();
    }

    /**
     * Shared by all tasks. The cached pool reuses idle threads and creates new ones when needed,
     * and daemon threads do not keep the process's JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "TaskBuilder");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final ArrayList<PreOperation> pre = new ArrayList<>();
    private final ArrayList<WorkOperation> work = new ArrayList<>();
    private final ArrayList<PostOperation> post = new ArrayList<>();

    public TaskBuilder addPreOperation(PreOperation operation) {
        pre.add(operation);
        return this;
    }

    public TaskBuilder addWorkOperation(WorkOperation operation) {
        work.add(operation);
        return this;
    }

    public TaskBuilder addPostOperation(PostOperation operation) {
        post.add(operation);
        return this;
    }

    public Task build() {
        return new Task(new ArrayList<>(pre), new ArrayList<>(work), new ArrayList<>(post));
    }

    public static class Task implements Runnable {
        private final ArrayList<PreOperation> pre;
        private final ArrayList<WorkOperation> work;
        private final ArrayList<PostOperation> post;

        private Task(ArrayList<PreOperation> pre, ArrayList<WorkOperation> work, ArrayList<PostOperation> post) {
            this.pre = pre;
            this.work = work;
            this.post = post;
        }

        @Override
        public void run() {
            // Pre operations run synchronously before anything is queued. An exception here
            // propagates to the caller, and the work is never submitted.
            for (PreOperation operation : pre) {
                operation.doWork();
            }
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // A throw stops the remaining work operations but is only printed, so the post
                    // operations still run; they cannot assume the work finished.
                    try {
                        for (WorkOperation operation : work) {
                            operation.doWork();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    // Post operations run on the UI thread after the worker finishes, in the order
                    // they were added.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            for (PostOperation operation : post) {
                                operation.doWork();
                            }
                        }
                    });
                }
            });
        }
    }
}
