/*
 * Wraps work for PriorityThreadPoolExecutor as a FutureTask that also carries the pool's marker
 * interfaces, so afterExecute can record completion on it.
 */
package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The pool's task around a Runnable or Callable; the pool marks it finished after it has run.
 */
public class PriorityFutureTask<V> extends FutureTask<V> implements Dependency, Task, PriorityProvider {
  /**
   * Volatile so the write made on the pool thread in afterExecute is visible to other threads
   * without locking.
   */
  private volatile boolean finished;
  private volatile Throwable error;

  public PriorityFutureTask(Runnable runnable, V result) {
    super(runnable, result);
  }

  public PriorityFutureTask(Callable<V> callable) {
    super(callable);
  }

  @Override
  public void setFinished(boolean finished) {
    this.finished = finished;
  }

  @Override
  public void setError(Throwable error) {
    this.error = error;
  }
}
