package ru.lorvimex.tds.sdk.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the ACS exchanges that the challenge screens start, off the main thread.
 */
public final class BackgroundExecutor {

    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
}
