/*
 * Runs a subclass's doInBackground on an executor and hands the result back through a static
 * handler, which calls finish to pick onCancelled or onPostExecute. executeOnExecutor moves status
 * from PENDING to RUNNING and submits the FutureTask that wraps the worker callable, and finish
 * sets FINISHED. The worker thread and the future's done() share the taskInvoked and cancelled
 * flags. Exactly one of them posts the result message. Three shared executors are offered: the
 * pool, a one-at-a-time executor, and a two-thread pool.
 */
package org.belrito.iris.async;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.belrito.android.util.AppLog;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrito.iris.util.Utils;

/**
 * Runs doInBackground on an executor and delivers the result on the handler's thread. Each
 * instance can be executed only once.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public static enum Status2 {
        PENDING,
        RUNNING,
        FINISHED
    }
    
    /**
     * Numbers pool threads from 1 upward across every executor built with this factory.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + this.threadNumber.getAndIncrement());
        }
    };

    /**
     * Bounded to 10 waiting tasks. Once it is full, the pool below grows past its 5 core threads.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue(10);
    /**
     * Keeps 5 core threads and grows to at most 128, with idle extras kept for 1 second. When both
     * the queue and the threads are full, the oldest queued runnable is dropped to make room for
     * the new one.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, workQueue, THREAD_FACTORY, new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Both choices run one task at a time. SerialExecutor does so by feeding the shared pool one
     * runnable at a time, and is used when Utils.isHoneycombOrLater returns true.
     */
    public static final Executor SERIAL_EXECUTOR = Utils.isHoneycombOrLater() ? new SerialExecutor() : Executors.newSingleThreadExecutor(THREAD_FACTORY);
    public static final Executor DUAL_EXECUTOR = Executors.newFixedThreadPool(2, THREAD_FACTORY);

    /**
     * The no-argument Handler constructor binds to the looper of the thread that first initialises
     * this class, so the callbacks in finish and onProgressUpdate run on that thread.
     */
    private static final InternalHandler handler = new InternalHandler();

    private static volatile Executor defaultExecutor = SERIAL_EXECUTOR;
    private final WorkerCallable<Params, Result> worker;
    private final FutureTask<Result> future;
    private volatile Status2 status = Status2.PENDING;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    private static class InternalHandler extends Handler {
        
        /**
         * Message 1 carries a one-element result array for finish. Message 2 passes the whole
         * array to onProgressUpdate.
         */
        public void handleMessage(Message msg) {
            BackgroundTask.AsyncTaskResult result = (BackgroundTask.AsyncTaskResult) msg.obj;
            switch (msg.what) {
                case 1:
                    result.task.finish(result.data[0]);
                    break;
                case 2:
                    result.task.onProgressUpdate(result.data);
                    break;
                default:
            }
        }
    }

    private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;

        private WorkerCallable() {
        }
    }

    @TargetApi(11)
    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks;
        Runnable active;

        private SerialExecutor() {
            this.tasks = new ArrayDeque();
        }

        /**
         * Wraps each runnable so that its finally block starts the next queued one even if it
         * throws. A new task starts immediately only when nothing is active. Both methods lock the
         * instance, so tasks and active stay consistent across threads.
         */
        public synchronized void execute(final Runnable r) {
            this.tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        SerialExecutor.this.scheduleNext();
                    }
                }
            });
            if (this.active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            this.active = this.tasks.poll();
            if (this.active != null) {
                THREAD_POOL_EXECUTOR.execute(this.active);
            }
        }
    }

    private static class AsyncTaskResult<Data> {
        final BackgroundTask task;
        final Data[] data;

        AsyncTaskResult(BackgroundTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    /**
     * Posts only when call() never began, which is the case when the task was cancelled before
     * running. Otherwise call() has already posted, and a second message would run finish twice.
     */
    private void postResultIfNotInvoked(Result result) {
        if (!this.taskInvoked.get()) {
            postResult(result);
        }
    }

    private Result postResult(Result result) {
        handler.obtainMessage(1, new AsyncTaskResult(this, result)).sendToTarget();
        return result;
    }

    protected void onPreExecute() {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    /**
     * Ignores the result by default and falls through to the no-argument hook.
     */
    protected void onCancelled(Result result) {
        onCancelledNoResult();
    }

    protected void onCancelledNoResult() {
    }

    public final boolean isCancelled() {
        return this.cancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before the future is cancelled so that finish routes the result to
        // onCancelled.
        this.cancelled.set(true);
        // Returns false if the future had already completed or been cancelled, but the cancelled
        // flag stays set either way.
        return this.future.cancel(mayInterruptIfRunning);
    }

    protected abstract Result doInBackground(Params... params);

    public BackgroundTask() {
        this.worker = new WorkerCallable<Params, Result>() {
            public Result call() throws Exception {
                // This is marked before doInBackground so that cancelling mid-run does not make
                // done() post a second result.
                BackgroundTask.this.taskInvoked.set(true);
                // Lowers the priority of the pool thread itself, so the thread keeps that priority
                // for later tasks.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                return BackgroundTask.this.postResult(BackgroundTask.this.doInBackground(this.params));
            }
        };
        this.future = new FutureTask<Result>(this.worker) {
            protected void done() {
                try {
                    // After a normal run, taskInvoked is true, so this posts nothing.
                    BackgroundTask.this.postResultIfNotInvoked(get());
                } catch (InterruptedException e) {
                    // An interrupted wait is only logged, and no result is delivered.
                    AppLog.logException("AsyncTask", "ImageLoading", e);
                    return;
                } catch (ExecutionException e) {
                    // A failure in doInBackground is rethrown on the worker thread.
                    throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // Trace for a cancel before the task runs: cancel sets the flag, future.cancel
                    // triggers done(), get() throws, taskInvoked is still false, and null is
                    // posted. finish then sees isCancelled and calls onCancelled(null), which
                    // calls onCancelledNoResult.
                    BackgroundTask.this.postResultIfNotInvoked(null);
                }
            }
        };
    }

    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(defaultExecutor, params);
    }

    public final BackgroundTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // Only PENDING passes, so a second execute throws whether the first run is still going or
        // has finished.
        if (this.status != Status2.PENDING) {
            switch (this.status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
                default:
                    break;
            }
        }
        this.status = Status2.RUNNING;
        // Runs on the calling thread before submission, so it completes before doInBackground can
        // start.
        onPreExecute();
        // Params must be stored before submission because call() reads them on the worker thread.
        this.worker.params = params;
        exec.execute(this.future);
        return this;
    }

    /**
     * Runs on the handler's thread. Status becomes FINISHED only after the callback returns.
     */
    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        this.status = Status2.FINISHED;
    }
}
