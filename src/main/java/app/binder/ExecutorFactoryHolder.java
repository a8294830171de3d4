/*
 * Hands out a shared ExecutorFactory, which starts as a DefaultExecutorFactory instance.
 */
package app.binder;

public abstract class ExecutorFactoryHolder {
  
  private static final ExecutorFactory defaultFactory = new DefaultExecutorFactory();
  
  private static volatile ExecutorFactory factory = defaultFactory;
 
  
  public static ExecutorFactory getFactory() {
    
    return factory;
  }
}
