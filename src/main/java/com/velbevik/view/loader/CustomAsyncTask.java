/*
 * Runs one background computation per task object on a shared thread pool and delivers progress
 * and results through a static Handler. execute2 moves the status from PENDING to RUNNING, calls
 * onPreExecute on the calling thread, stores the params and submits the FutureTask. The worker
 * lowers its thread priority and calls doInBackground2. When the future completes, done posts what
 * 1, and the handler calls onPostExecute and marks the task FINISHED; publishProgress posts what
 * 2, which reaches onProgressUpdate.
 */
package com.velbevik.view.loader;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CustomAsyncTask<Params, Progress, Result> {

    /**
     * Indicates the current status of the task. Each status will be set only
     * once during the lifetime of a task.
     */
    public static final class Status2 {
        /**
         * Indicates that the task has not been executed yet.
         */
        public static final int PENDING = 1;
        /**
         * Indicates that the task is running.
         */
        public static final int RUNNING = 2;
        /**
         * Indicates that onPostExecute has finished.
         */
        public static final int FINISHED = 3;
        
        protected Status2() {
        }
        
        private static final int[] ALL_STATES = new int[]{PENDING, RUNNING, FINISHED};
        
        public static int[] values() {
            // Returns a copy so callers cannot change the shared array.
            return ALL_STATES.clone();
        }
    }

    /**
     * Bounded to 10 waiting tasks; the executor only adds threads beyond its single core thread
     * once this queue is full.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            // Numbers threads from 1 in creation order, giving names such as "CustomAsyncTask #1"
            // and "CustomAsyncTask #2".
            return new Thread(r, "CustomAsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    private static final ThreadPoolExecutor executor;
    static {
        // With 1 core thread, 128 maximum threads and a 10-slot queue, 12 quick submissions run as
        // follows: the first runs on thread #1, the next 10 wait, and the 12th starts thread #2.
        // Extra threads idle for 10 seconds are removed. Once 128 threads are busy and 10 tasks
        // wait, execute throws RejectedExecutionException under the default policy.
        executor = new ThreadPoolExecutor(1, 128, 10, TimeUnit.SECONDS, 
            workQueue, threadFactory);
    }
    
    private static final class InternalHandler extends Handler {
        @Override
        @SuppressWarnings({"unchecked"})
        public void handleMessage(Message msg) {
            TaskResult result = (TaskResult) msg.obj;
            switch (msg.what) {
                // Only what 1 and what 2 have cases here; the cancellation message with what 3
                // matches neither, so a cancelled task gets no onPostExecute and keeps RUNNING
                // status.
                case 1: // post result
                    // There is only one result
                    result.task.onPostExecute(
                        result.task.future.isCancelled() ? null : result.data[0]);
                    // Set only after onPostExecute returns, so FINISHED means the callback has
                    // completed.
                    result.task.status = Status2.FINISHED;
                    break;
                case 2: // post progress
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }
    
    /**
     * Built with the no-argument Handler constructor during class initialization, so it binds to
     * the Looper of the thread that first loads this class, and all callbacks run there.
     */
    private static final InternalHandler handler = new InternalHandler();

    private volatile int status = Status2.PENDING;
    
    private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {

        
        public Result call() throws Exception {
            // Lowers the priority of the pool thread so background work competes less with the UI
            // thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            return doInBackground2();
        }
        
    };
    
    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @Override
        @SuppressWarnings("unchecked")
        protected void done() {
            Message message;
            Result result = null;
            try {
                // done runs on the pool thread, or on the cancelling thread, once the future
                // completes, so get returns at once here.
                result = get();
            } catch (InterruptedException e) {
                // Posted below with a null result
            } catch (ExecutionException e) {
                // A failure in doInBackground2 is rethrown on the pool thread with its original
                // cause, and no result message is posted.
                throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
            } catch (CancellationException e){
                // Handle task cancellation
                message = handler.obtainMessage(3, new TaskResult<Result>(CustomAsyncTask.this, (Result[]) null));
                // The message carries a null data array, and the return skips the normal result
                // post below.
                message.sendToTarget();

                return;
            } catch (Throwable t) {
                throw new RuntimeException("An error occured while executing doInBackground()", t);
            }
            
            // There is only one result
            message = handler.obtainMessage(1, // post result
                    new TaskResult<Result>(CustomAsyncTask.this, result));
            message.sendToTarget();
        }
        
    };
    
    /**
     * Cancel the task
     */
    public final boolean cancel(){
        // true allows interrupting the worker if it is already running; a task cancelled before
        // starting never runs doInBackground2.
        return future.cancel(true);
    }

    public final boolean isCancelled() {
        return future.isCancelled();
    }

    public final CustomAsyncTask<Params, Progress, Result> execute2(Params... params) {
        // Only PENDING passes, which makes every task object single-use.
        if (status != Status2.PENDING) {
            switch (status) {
                case Status2.RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case Status2.FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
        }
        }

        // Set before onPreExecute, so a second execute2 from inside onPreExecute already fails.
        status = Status2.RUNNING;

        onPreExecute();

        // Stored before submission, so the worker sees the params once the pool starts it.
        worker.params = params;
        // If the pool rejects the future, the exception reaches the caller after the status has
        // already become RUNNING.
        executor.execute(future);

        return this;
    }
    
    protected void onPreExecute() {
    }
    
    /**
     * Override this to execute on the background thread
     */
    protected abstract Result doInBackground2();
    
    @SuppressWarnings("unchecked")
    protected final void publishProgress(Progress... progress){
        // Posts asynchronously, so onProgressUpdate runs later on the handler's thread, not inside
        // this call.
        handler.obtainMessage(2, // post progress
                new TaskResult<Progress>(this, progress)).sendToTarget();
    }

    protected void onProgressUpdate(Progress... progress) {
        
    }

    /**
     * Override this to update the UI thread after executing the background actions
     */
    protected void onPostExecute(Result result){

    }
    
    private abstract static class WorkerCallable<Params, Result> implements Callable<Result>{
        /**
         * Set by execute2 before the worker is submitted.
         */
        Params[] params;
    }
    
    private static final class TaskResult<Data>{
        /**
         * Raw task reference, so the handler can call back into any task type.
         */
        final CustomAsyncTask task;
        final Data[] data;
        
        /**
         * The varargs parameter wraps a single result in a one-element array, which handleMessage
         * reads as data[0]; a cast null array leaves data null.
         */
        TaskResult(CustomAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }
    
}
