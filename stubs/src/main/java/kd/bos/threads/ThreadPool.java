// Stand-in for the Kingdee Cosmic platform (not the platform's code): a pool of real threads that runs submitted tasks.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {

    /** Runs the task on one of the pool's threads. */
    <T> Future<T> submit(Callable<T> task);
}
