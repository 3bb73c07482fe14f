/*
 * Runs a supplied task on AsyncTask's shared thread pool and, when a UI callback is given, hands
 * the task's result to it in onPostExecute, which AsyncTask runs on the main thread. The
 * one-argument and no-result overloads both funnel into the two-argument execute with a null
 * callback.
 */
package com.prineren.gps.tracker.library.utils;

import android.os.AsyncTask;

public class BackgroundTaskUtils {
    public static <T> void execute(BackgroundTaskInterface<T> backgroundTaskInterface) {
        execute(backgroundTaskInterface, null);
    }

    /**
     * Wraps the no-result task in one that returns null so it can reuse the generic path.
     */
    public static void execute(BackgroundTaskInterfaceNoResult backgroundTaskInterface) {
        execute(() -> {
            backgroundTaskInterface.doOnBackground();
            return null;
        }, null);
    }

    public static <T> void execute(BackgroundTaskInterface<T> backgroundTaskInterface, UITaskInterface<T> uiTaskInterface) {
        // THREAD_POOL_EXECUTOR lets tasks run in parallel instead of one after another on
        // AsyncTask's serial executor.
        new BackgroundTask<>(backgroundTaskInterface, uiTaskInterface).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    static class BackgroundTask<T> extends AsyncTask<Void, Void, T> {
        private final BackgroundTaskInterface<T> backgroundTaskInterface;
        private final UITaskInterface<T> uiTaskInterface;

        BackgroundTask(BackgroundTaskInterface<T> backgroundTaskInterface, UITaskInterface<T> uiTaskInterface) {
            this.backgroundTaskInterface = backgroundTaskInterface;
            this.uiTaskInterface = uiTaskInterface;
        }

        @Override
        protected T doInBackground(Void... voids) {
            return backgroundTaskInterface.doOnBackground();
        }

        @Override
        protected void onPostExecute(T result) {
            // With no callback the result is simply dropped.
            if (uiTaskInterface != null) {
                uiTaskInterface.doOnUI(result);
            }
        }
    }

    @FunctionalInterface
    public interface UITaskInterface<T> {

        void doOnUI(T result);
    }

    @FunctionalInterface
    public interface BackgroundTaskInterface<T> {

        T doOnBackground();
    }

    @FunctionalInterface
    public interface BackgroundTaskInterfaceNoResult {
        void doOnBackground();
    }
}
