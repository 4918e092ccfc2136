/*
 * Runs a subclass's doInBackground on a coroutine dispatcher and hands its result back to the main
 * thread in AsyncTask callback order. Three entry points choose the IO dispatcher, a lazily
 * created shared pool, or a single-thread dispatcher on which the newest task cancels the previous
 * one; all three lead to the private execute. Cancellation is a flag that the background work and
 * the main-thread callbacks check, with optional interruption of the running thread.
 */
package com.elsavo.background;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.GlobalScope;

/**
 * AsyncTask-shaped task that runs on coroutine dispatchers: onPreExecute on the calling thread,
 * doInBackground on a background dispatcher, then onPostExecute (or onCancelled once cancel was
 * called) and onProgressUpdate on the main thread.
 */
public abstract class CoroutinesAsyncTask<Params, Progress, Result> {

    /**
     * These dispatchers are created lazily under the class lock and shared by all tasks; the
     * executors behind them are never shut down.
     */
    private static CoroutineDispatcher threadPoolDispatcher;
    private static CoroutineDispatcher serialDispatcher;
    /**
     * Holds the task most recently started through cancelAndExecuteOnExecutor.
     */
    private static CoroutinesAsyncTask<?, ?, ?> lastSerialTask;

    private final String taskName;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Set only while doInBackground runs, so cancel(true) interrupts that window and not whatever
     * the pooled thread runs afterwards.
     */
    private volatile Thread backgroundThread;
    private volatile boolean finished = false;

    public CoroutinesAsyncTask(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskName() {
        return taskName;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Only sets the flag; the coroutine keeps running, so doInBackground has to poll
        // isCancelled to stop early.
        cancelled.set(true);
        Thread thread = backgroundThread;
        if (mayInterruptIfRunning && thread != null) {
            thread.interrupt();
        }
        // Still true after doInBackground has returned while finish waits to run on the main
        // thread.
        return !finished;
    }

    /** Runs the task on the IO dispatcher. */
    public final void execute(Params... params) {
        execute(Dispatchers.getIO(), params);
    }

    /** Runs the task on the shared thread pool of these tasks. */
    public final void executeOnExecutor(Params... params) {
        synchronized (CoroutinesAsyncTask.class) {
            if (threadPoolDispatcher == null) {
                // The pool always has at least two threads: one core gives 2, eight cores give 8.
                threadPoolDispatcher = ExecutorsKt.from(Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors())));
            }
        }
        execute(threadPoolDispatcher, params);
    }

    /**
     * Runs the task on the single serial thread of these tasks, for work that must not run beside
     * each other. The task started this way before is cancelled first.
     */
    public final void cancelAndExecuteOnExecutor(Params... params) {
        synchronized (CoroutinesAsyncTask.class) {
            if (serialDispatcher == null) {
                serialDispatcher = ExecutorsKt.from(Executors.newSingleThreadExecutor());
            }
            // The check excludes this task, so running the same task again does not cancel it. The
            // previous task is not interrupted: it runs to the end, reports through onCancelled,
            // and holds the single thread until then, so this task waits behind it.
            if (lastSerialTask != null && lastSerialTask != this) {
                lastSerialTask.cancel(false);
            }
            lastSerialTask = this;
        }
        execute(serialDispatcher, params);
    }

    private void execute(CoroutineDispatcher dispatcher, Params[] params) {
        // Runs synchronously on the caller's thread before anything is dispatched.
        onPreExecute();
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(dispatcher);
        BuildersKt.launch(scope, dispatcher, CoroutineStart.DEFAULT, (coroutineScope, continuation) -> {
            backgroundThread = Thread.currentThread();
            Result result;
            try {
                result = doInBackground(params);
            } finally {
                backgroundThread = null;
                // Clears any interrupt left by cancel(true) so it does not carry over into the
                // next job on the pooled thread.
                Thread.interrupted();
            }
            // Reached only when doInBackground returns normally; if it throws, neither finish
            // callback runs and finished stays false.
            runOnMain(() -> finish(result));
            return Unit.INSTANCE;
        });
    }

    protected final void publishProgress(Progress... values) {
        if (!isCancelled()) {
            runOnMain(() -> {
                // Checked again on the main thread, so an update that was posted just before a
                // cancel is dropped.
                if (!isCancelled()) {
                    onProgressUpdate(values);
                }
            });
        }
    }

    private void finish(Result result) {
        // Set before the callback, so a cancel call made from inside onPostExecute or onCancelled
        // returns false.
        finished = true;
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
    }

    private static void runOnMain(Runnable block) {
        // Dispatchers.Main needs a main-thread dispatcher, such as the Android one, to be present
        // at run time.
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, (coroutineScope, continuation) -> {
            block.run();
            return Unit.INSTANCE;
        });
    }
}
