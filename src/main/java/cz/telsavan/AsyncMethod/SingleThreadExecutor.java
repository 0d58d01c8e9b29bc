package cz.telsavan.AsyncMethod;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton implementation of ExecutorService i.e. pool of {@link java.lang.Runnable} jobs processed
 * on one thread.
 *
 */
class SingleThreadExecutor {

    private static SingleThreadExecutor executor = null;
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Singleton. Get one and only instance of the queue.
     */
    public static synchronized SingleThreadExecutor getInstance() {
        // Created on first use; after removeInstance the next call creates a new instance with a
        // new worker thread.
        if (executor == null) {
            executor = new SingleThreadExecutor();
        }
        return executor;
    }

    /**
     * Remove instance. Old instance is shut down, but already submitted jobs still run;
     * the static reference to it is cleared.
     */
    public static synchronized void removeInstance() {
        if (SingleThreadExecutor.executor != null) {
            // Already submitted jobs still run, but the old instance accepts no new ones.
            executor.shutdown();
            executor = null;
        }
    }

    private SingleThreadExecutor() {

    }

    /**
     * Add job to Queue.
     *
     * @param task Task to execute.
     */
    public void enqueue(Runnable task) {
        executorService.submit(task);
    }

    public void shutdown() {
        executorService.shutdown();
    }
}
