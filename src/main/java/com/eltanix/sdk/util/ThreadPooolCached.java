/*
 * Shares one static cached thread pool: run hands each Runnable to an idle thread or a newly
 * created one, without waiting for it.
 */
package com.eltanix.sdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 缓存线程池
 *
 */
public class ThreadPooolCached {

    private static ExecutorService threadPoolCached = Executors.newCachedThreadPool(); // 创建缓存线程池

    /**
     * 执行runnable
     * 
     * @param runner 被执行的runnable
     */
    public static void run(Runnable runner) {
        threadPoolCached.execute(runner);
    }

}
