/*
 * Wraps a Closeable as a Callable, so closing it can run as a submitted task, and any IOException
 * from close is thrown out of call.
 */
package com.branerix.pim.synchronizer.utils;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Closes a given {@link Closeable}.
 */
public class CloseTask implements Callable<Object>
{
  private final Closeable closeable;

  public CloseTask(Closeable closeable)
  {
    this.closeable = closeable;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.util.concurrent.Callable#call()
   */
  @Override
  public Object call() throws IOException
  {
    closeable.close();
    // The result carries nothing and is always null.
    return null;
  }
}
