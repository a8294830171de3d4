/*
 * Pool size constants: a default of two and a sizes table.
 */
package app.binder;

public abstract class PoolConstants {
  
  public static final int DEFAULT_SIZE  = 2;
  
  private static final int[]    SIZES         = new int[]{1, DEFAULT_SIZE};
}
