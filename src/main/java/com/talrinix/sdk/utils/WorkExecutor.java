/*
 * One shared cached thread pool: idle threads are reused and new ones are created without limit,
 * so tasks never wait behind each other.
 */
package com.talrinix.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's background threads (requests, downloads, reports).
 */
public class WorkExecutor {
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public static void reqExecute(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
