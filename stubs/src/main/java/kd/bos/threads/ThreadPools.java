// Stand-in for the Kingdee Cosmic platform (not the platform's code): makes thread pools of real threads and lets the host wait for every task submitted to them.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.context.RequestContext;

public final class ThreadPools {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadPools.class);

    /** Every task submitted to any pool that the host has not yet waited for. */
    private static final List<Future<?>> PENDING = new ArrayList<Future<?>>();

    private ThreadPools() {
    }

    /**
     * A pool named {@code tag} running at most {@code maxPoolSize} tasks at once (at least one); further tasks
     * queue. Idle threads end after a minute; the threads are daemons.
     */
    public static ThreadPool newCachedThreadPool(String tag, int corePoolSize, int maxPoolSize) {
        int max = Math.max(1, Math.max(corePoolSize, maxPoolSize));
        final String name = tag == null ? "pool" : tag;
        final AtomicInteger counter = new AtomicInteger();
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(max, max, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), runnable -> {
                    Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool() {
            @Override
            public <T> Future<T> submit(Callable<T> task) {
                final long userId = RequestContext.get().getCurrUserId();
                final String accountId = RequestContext.get().getAccountId();
                Future<T> future = executor.submit(() -> {
                    // the platform carries the caller's context into the pool thread
                    RequestContext.get().setCurrUserId(userId);
                    RequestContext.get().setAccountId(accountId);
                    return task.call();
                });
                synchronized (PENDING) {
                    PENDING.add(future);
                }
                return future;
            }
        };
    }

    /**
     * Stand-in only: waits until every task submitted so far (and any task those tasks submit) has ended.
     * A task that failed is logged; the failure is not thrown on.
     */
    public static void awaitAll() {
        while (true) {
            List<Future<?>> batch;
            synchronized (PENDING) {
                if (PENDING.isEmpty()) {
                    return;
                }
                batch = new ArrayList<Future<?>>(PENDING);
                PENDING.clear();
            }
            for (Future<?> future : batch) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException e) {
                    LOGGER.error("thread pool task failed", e.getCause());
                }
            }
        }
    }
}
