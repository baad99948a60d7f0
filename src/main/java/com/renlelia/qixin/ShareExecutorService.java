/*
 * Runs tasks on one fixed thread pool shared by the whole process. The pool is created on the
 * first execute and discarded by stop, so the next execute builds a fresh pool. Both methods
 * synchronize on the class, so creation and shutdown cannot interleave.
 */
package com.renlelia.qixin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareExecutorService {

    public static final String TAG = ShareExecutorService.class.getSimpleName();

    private static ExecutorService executorService;

    private static int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();

    public synchronized static void execute(Runnable runnable) {
        if (executorService == null) {
            // One thread more than the processor count: on 4 cores the pool has 5 threads.
            executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE + 1);
        }
        executorService.execute(runnable);
    }

    public static synchronized void stop() {
        if (executorService != null) {
        	// shutdownNow interrupts running tasks and drops queued ones, which are not run.
        	executorService.shutdownNow();
            executorService = null;
        }
    }

}
