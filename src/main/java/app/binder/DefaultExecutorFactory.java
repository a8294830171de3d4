/*
 * Builds fixed-size thread pools backed by an unbounded queue, whose threads exit after sixty idle
 * seconds.
 */
package app.binder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A factory configuring executors to have a timeout on core threads.
 */
final class DefaultExecutorFactory implements ExecutorFactory {

  /* (non-Javadoc)
   * @see app.binder.ExecutorFactory#newExecutor(int, java.util.concurrent.ThreadFactory, int)
   */
  @Override
  public final ExecutorService newExecutor(final int THREADS, final ThreadFactory THREAD_FACTORY, final int MAX_THREADS) {
    final ThreadPoolExecutor result = new ThreadPoolExecutor(
      THREADS, THREADS, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), THREAD_FACTORY
    );
    // Lets even core threads time out, so an idle pool shrinks to zero threads.
    result.allowCoreThreadTimeOut(true);
    
    // The wrapper hides the ThreadPoolExecutor, so callers cannot resize or reconfigure the pool.
    return Executors.unconfigurableExecutorService(result);
  }

}
