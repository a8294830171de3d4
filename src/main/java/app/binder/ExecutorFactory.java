package app.binder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public interface ExecutorFactory {
  
  /**
   * @param poolSize The size of the pool.
   * @param threadFactory The factory for creating threads.
   */
  ExecutorService newExecutor(int poolSize, ThreadFactory threadFactory, int maxTasks);
}
