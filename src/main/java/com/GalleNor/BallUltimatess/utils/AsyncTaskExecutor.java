package com.GalleNor.BallUltimatess.utils;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the thread pool, so that several tasks run at once.
 */
public class AsyncTaskExecutor {

    @SafeVarargs
    public static <P, G, R> AsyncTask<P, G, R> executeConcurrently(AsyncTask<P, G, R> task, P... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
