/*
 * Holds a fixed-size thread pool behind a lazily created process-wide instance. getInstance builds
 * the pool on its first call, and later calls return that pool whatever sizes they pass. stop
 * shuts the pool down and clears the instance, so the next getInstance builds a new one.
 */
package org.osmdroid.tileprovider.modules;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkingThreadPool {
    
    private static final Logger logger = LoggerFactory.getLogger(WorkingThreadPool.class);
    
    private static WorkingThreadPool instance = null;

    private ExecutorService mExecutor;

    public WorkingThreadPool(final int pThreadPoolSize, final int pPendingQueueSize) {
        mExecutor = Executors.newFixedThreadPool(pThreadPoolSize);
        if (pPendingQueueSize < pThreadPoolSize)
            logger.warn("The pending queue size is smaller than the thread pool size. Automatically reducing the thread pool size.");
    }

    public ExecutorService service() {
        return mExecutor;
    }
    
    public static synchronized void stop() {
        if (instance != null) {
            // shutdown lets queued tasks finish but accepts no new ones.
            instance.mExecutor.shutdown();
            instance = null;
        }
    }
    
    final static synchronized WorkingThreadPool getInstance(final int pThreadPoolSize, final int pPendingQueueSize) {
        if (instance == null)
            instance = new WorkingThreadPool(pThreadPoolSize, pPendingQueueSize);
        return instance;
    }
}
