/*
 * Queues AsyncTask requests and starts them from two background consumer threads, throttled by how
 * busy the shared AsyncTask pool is. put pushes onto the front of a bounded deque and consumers
 * take from the front, so the newest request runs first and the oldest is the one dropped on
 * overflow. The deque and consumer list are static state shared by all callers. Both consumer
 * threads start when the class is first initialized, so the first call to put also begins
 * dispatching.
 */
package com.zaldania.mobile.util;

import android.os.AsyncTask;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.vo.AsyncTaskVO;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;

public class AsyncTaskDispatcher {

    static String CNAME = AsyncTaskDispatcher.class.getSimpleName();

    /**
     * Bounded by Constants.ASYNCTASK_DEQUE_MAX_SIZE; the size check in put removes an entry before
     * the bound is reached.
     */
    static LinkedBlockingDeque<AsyncTaskVO> queue;
    static {
        queue = new LinkedBlockingDeque<AsyncTaskVO>(Constants.ASYNCTASK_DEQUE_MAX_SIZE);
    }

    /**
     * Created with capacity 3, but only two consumers are added and started below.
     */
    static ArrayList<Thread> consumers = new ArrayList<Thread>(3);

    static {
        consumers.add(new Thread(new Consumer("1")));
        consumers.add(new Thread(new Consumer("2")));
        consumers.get(0).start();
        consumers.get(1).start();
    }

    /**
     * Synchronized so that two concurrent puts cannot both pass the size check; null tasks are
     * ignored.
     */
    public static synchronized void put(AsyncTaskVO e) {
        if (e != null) {
            if (queue == null)
                queue = new LinkedBlockingDeque<AsyncTaskVO>(Constants.ASYNCTASK_DEQUE_MAX_SIZE);
            try {
                // drop the oldest task when the queue is full
                if (queue.size() >= Constants.ASYNCTASK_DEQUE_MAX_SIZE) {
                    queue.removeLast();
                }
                queue.addFirst(e);
            } catch (NoSuchElementException ex) {
                if (Constants.DEBUG) {
                    Logger.e(CNAME, ExceptionUtil.exception(ex));
                }
            }
        }
    }

    public static class Consumer implements Runnable {

        private String name = "";
        /**
         * Each consumer has its own lock, used here for a timed pause before re-checking the pool.
         */
        final Object lock = new Object();

        public Consumer(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void run() {
            while (true) {
                synchronized (lock) {
                    try {
                        // back off while the AsyncTask pool is busy
                        if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 8) {
                            lock.wait(200);
                            continue;
                        }
                        // Blocks until a task arrives, while holding this consumer's lock.
                        AsyncTaskVO taskVo = queue.takeFirst();
                        if (taskVo != null && taskVo.ctx != null && taskVo.task != null) {

                            // With no network, every pending task is discarded, but the task just
                            // taken still runs below.
                            if (!NetworkUtil.isAvailable(taskVo.ctx)) {
                                queue.clear();
                            }

                            // Each task runs on Constants.EXECUTOR with a single empty-string
                            // argument.
                            taskVo.task.executeOnExecutor(Constants.EXECUTOR,
                                    new String[] { "" });
                        }

                    } catch (Exception e) {
                        if (Constants.DEBUG) {
                            Logger.e(CNAME, ExceptionUtil.exception(e));
                        }
                    } finally {
                        // Debug-only pool statistics, logged after every loop pass, including
                        // back-off passes.
                        if (Constants.DEBUG) {
                            int size = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getQueue()
                                    .size();
                            int count = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount();
                            long taskCount = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getTaskCount();
                            Logger.i(CNAME, "POOL SIZE = " + size + ", " + count + ", " + taskCount);
                        }
                    }
                }
            }
        }
    }
}
