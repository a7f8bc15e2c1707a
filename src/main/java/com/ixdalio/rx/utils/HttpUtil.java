/*
 * Lazily builds one shared pool of three threads with an effectively unbounded queue. The
 * synchronized getter keeps two first callers from creating two pools, and idle threads exit after
 * 60 seconds.
 */
package com.ixdalio.rx.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpUtil {
    private static ThreadPoolExecutor executor;

    public static synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if (executor == null) {
            executor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }
}
