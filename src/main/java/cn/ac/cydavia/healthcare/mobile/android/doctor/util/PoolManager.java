/*
 * Runs CustomRunnable uploads on a fixed thread pool, sized from the processor count, with a queue
 * in front of it. addTask and reload put a task on the queue from a short-lived thread and wake
 * any waiting dispatcher. start submits one dispatcher to the pool, which takes one queued task,
 * submits it to the same pool and keeps its Future in taskMap. stop flags every recorded task as
 * cancelled, while release cancels their Futures, shuts the pool down and drops the collections,
 * after which addTask, reload or init rebuild them. addTask, release and reload each first send an
 * empty message with what 0 to the Handler.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.os.Handler;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PoolManager{
    
        /**
         * The pool size is twice the processor count less one: 4 cores give 7 threads and 1 core
         * gives 1. A dispatcher waiting for work holds one of these threads.
         */
        private static final  int PoolLimit = Runtime.getRuntime().availableProcessors()*2-1;
        private ConcurrentLinkedQueue<CustomRunnable> taskQueue = null;
        /**
         * Keyed by the Future of each submitted task. Entries stay until release, so stop also
         * flags tasks that have already finished.
         */
        private ConcurrentMap<Future, CustomRunnable> taskMap = null;
        private ExecutorService mES = null;// 线程池

        /**
         * Guards the wait in start and the notify in notifyWork.
         */
        private Object lock = new Object();
        /**
         * True when a dispatcher may be waiting; start sets it before waiting, and notifyWork
         * clears it after notifying.
         */
        private boolean isNotify = true;
        /**
         * release clears this, and a dispatcher that finds it false returns without taking a task.
         * init and reload set it again only when they create a new pool; addTask leaves it as it
         * is.
         */
        private boolean isRuning = true;
        private Handler mHandler =null;
        public PoolManager(Handler mHandler){
            this.mHandler =mHandler;
            init();
        }
        
        /**
         * Replaces the queue and the map on every call, which drops anything queued, but keeps an
         * existing pool.
         */
        public void init() {
            taskQueue =  new ConcurrentLinkedQueue<CustomRunnable>();
            taskMap = new ConcurrentHashMap<Future, CustomRunnable>();
            if (mES == null) {
                mES = Executors.newFixedThreadPool(PoolLimit);
                isRuning = true;
            }
        }

    /**
     * Rebuilds whatever release set to null before queueing, so a released manager can take tasks
     * again. Queued tasks still need start to be dispatched.
     */
    public void addTask(final CustomRunnable mr) {
         mHandler.sendEmptyMessage(0);
            if (mES == null) {
                mES = Executors.newFixedThreadPool(PoolLimit);
                notifyWork();
            }
            if (taskQueue == null) {
                taskQueue = new ConcurrentLinkedQueue<CustomRunnable>();
            }
            if (taskMap == null) {
                taskMap = new ConcurrentHashMap<Future, CustomRunnable>();
            }
            // The enqueue is done on its own thread, so it does not take a worker slot.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    taskQueue.offer(mr);
                    notifyWork();
                }
            }).start();
    }

    public void release() {
        mHandler.sendEmptyMessage(0);
            isRuning = false;
            // 取消已经提交了但未完成的任务
            Iterator<Map.Entry<Future, CustomRunnable>> iter = taskMap.entrySet()
                    .iterator();
            while (iter.hasNext()) {
                Map.Entry<Future, CustomRunnable> entry = iter.next();
                Future result = entry.getKey();
                if (result != null) {
                    // cancel(true) interrupts tasks that are already running. ConcurrentHashMap's
                    // iterator allows entries to be removed during the loop.
                    result.cancel(true);
                    taskMap.remove(result);
                }
            }
            if (mES != null) {
                // shutdownNow also interrupts a dispatcher that is waiting in start.
                mES.shutdownNow();
            }
            mES = null;
            // After this, start only logs and stop throws on the null map, until addTask, reload
            // or init rebuilds it.
            taskMap = null;
            taskQueue = null;
    }

/**
 * Works like addTask, except that creating a new pool here also sets isRuning back to true.
 */
public  void reload(final CustomRunnable mr) {
    mHandler.sendEmptyMessage(0);
        if (mES == null) {
            mES = Executors.newFixedThreadPool(PoolLimit);
            isRuning = true;
             notifyWork();
        }

        if (taskQueue == null) {
            taskQueue = new ConcurrentLinkedQueue<CustomRunnable>();
        }
        if (taskMap == null) {
            taskMap = new ConcurrentHashMap<Future, CustomRunnable>();
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                taskQueue.offer(mr);
                notifyWork();
            }
        }).start();
    }

/**
 * This only sets the cancel flag on tasks that were already submitted. Queued tasks are untouched,
 * and Futures are not cancelled.
 */
public void stop() {
        Iterator<Map.Entry<Future, CustomRunnable>> iter = taskMap.entrySet()
                .iterator();
        while (iter.hasNext()) {
            Map.Entry<Future, CustomRunnable> entry = iter.next();
            CustomRunnable mr = entry.getValue();
            mr.setCancleTaskUnit(true);
        }

    }



    /**
     * Each call hands at most one queued task to the pool. If the queue is empty, a pool thread
     * blocks until notifyWork and then polls once more.
     */
    public void start() {

            if (taskQueue == null || mES == null || taskMap == null) {
                Log.i("KKK", "某资源是不是已经被释放了？");
            } else {
                mES.execute(new Runnable() {
                    @Override
                    public void run() {

                        // A dispatcher started before release returns here.
                        if (!isRuning) {
                            return;
                        }
                        CustomRunnable myRunnable = null;
                        synchronized (lock) {

                            myRunnable = taskQueue.poll();
                            if (myRunnable == null) {
                                isNotify = true;
                                try {
                                    lock.wait();
                                    // After waking, the queue can still be empty, for instance
                                    // when another dispatcher took the task first, and then
                                    // nothing is submitted. An interrupt goes to the catch and
                                    // leaves myRunnable null.
                                    myRunnable = taskQueue.poll();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (myRunnable != null) {
                             taskMap.put(mES.submit(myRunnable), myRunnable);
                        }
                    }
                });
            }

    }

    /**
     * Notifies only while isNotify is true, then clears it. If two tasks are added while one
     * dispatcher waits, it is woken once, and the second call does nothing until start sets the
     * flag again.
     */
    private void notifyWork() {
        synchronized (lock) {
            if (isNotify) {
                lock.notifyAll();
                isNotify = !isNotify;
            }
        }
    }

}
