package com.zalnetra.control.firewall.base.datamanager;

import android.util.Log;

import java.util.LinkedList;

/**
 * Runs tasks asynchronously on background threads.
 * If the same Runnable instance is already waiting in the queue, the newly added one is ignored.
 * thread safe.
 */
public final class Async {
    private static final String LOG_TAG = "VPN.Async";
    /**
     * Created lazily under the class lock, so the two worker threads start on the first
     * getInstance call.
     */
    private static Async INSTANCE;

    public static Async getInstance() {
        synchronized (Async.class) {
            if (INSTANCE == null) {
                INSTANCE = new Async();
            }
            return INSTANCE;
        }
    }

    private final Queues queues = new Queues();

    private Async() {
    }

    /**
     * Runs this operation in a separate thread.
     *
     * @param task     task whet will be run in async thread.
     * @param highPrio If {@code true} this tasks is added to high priority queue.
     */
    public void add(final Runnable task, final boolean highPrio) {
        queues.add(task, highPrio);
    }

    /**
     * The highOnly thread takes only high tasks, while the other thread takes high before low. A
     * long low task therefore never holds back high ones.
     */
    private static final class AsyncThread extends Thread {

        private final Queues queues;
        private final boolean highOnly;

        AsyncThread(final Queues queues, final boolean highOnly) {
            super("AsyncThread");
            this.setDaemon(true);
            this.queues = queues;
            this.highOnly = highOnly;
            // If a task throws, the thread dies and this handler starts a replacement. Queued
            // tasks survive because they live in Queues.
            super.setUncaughtExceptionHandler(queues);
            Log.i(LOG_TAG, "new AsyncThread highOnly=" + highOnly);
        }

        @Override
        public void run() {
            try {
                queues.run(this);
            } finally {
                // Runs before the uncaught handler. The slot already points to the replacement by
                // then, so the handler's identity check starts no second thread.
                queues.uncaughtException(this, null);
            }
        }
    }

    private static final class Queues implements Thread.UncaughtExceptionHandler {

        private final Object lock = new Object();

        private final LinkedList<Runnable> high = new LinkedList<>(); // tasks with high priority
        private final LinkedList<Runnable> low = new LinkedList<>(); // tasks with low priority
        private AsyncThread highOnly; // current AsyncThread with highOnly==true, replaced when it dies
        private AsyncThread both; // current AsyncThread with highOnly==false, replaced when it dies

        Queues() {
            highOnly = new AsyncThread(this, true);
            highOnly.start();
            both = new AsyncThread(this, false);
            both.start();
        }

        /**
         * Runs this operation in a separate thread.
         *
         * @param operation operation to run in async thread
         * @param highPrio  If {@code true} runnable will be added to high priority queue
         */
        public void add(final Runnable operation, final boolean highPrio) {
            if (operation == null)
                return;

            final LinkedList<Runnable> queue;
            if (highPrio)
                queue = high;
            else
                queue = low;

            synchronized (lock) {
                // Duplicates are matched by identity and only within the same queue. A task
                // already running, or waiting in the other queue, is still added.
                for (Runnable op : queue) {
                    if (op == operation)
                        return;
                }
                queue.add(operation);
                // Wakes both threads. The highOnly thread finds no high task for a low-only add
                // and waits again.
                lock.notifyAll();
            }
        }

        void run(final AsyncThread currentAsyncThread) {
            while (true) {
                Runnable operation = null;
                synchronized (lock) {
                    if (!high.isEmpty()) {
                        operation = high.removeFirst();
                    }
                    if (!currentAsyncThread.highOnly && operation == null && !low.isEmpty()) {
                        operation = low.removeFirst();
                    }
                    if (operation == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            // Interrupts are ignored and the thread keeps serving.
                            continue;
                        }
                    }
                }
                // Runs outside the lock so add() and the other thread are not blocked by a task.
                if (operation != null)
                    operation.run();
            }
        }

        @Override
        public void uncaughtException(final Thread thread, final Throwable ex) {
            synchronized (lock) {
                // Only the slot that still points at the dead thread is refilled.
                if (highOnly == thread) {
                    highOnly = new AsyncThread(this, true);
                    highOnly.start();
                }
                if (both == thread) {
                    both = new AsyncThread(this, false);
                    both.start();
                }
            }
        }
    }
}
