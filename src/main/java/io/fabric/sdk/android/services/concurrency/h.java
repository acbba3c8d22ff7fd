package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The pool's task around a Runnable or Callable; the pool marks it finished after it has run.
 */
public class h<V> extends FutureTask<V> implements Dependency, Task, PriorityProvider {
  private volatile boolean a;
  private volatile Throwable b;

  public h(Runnable runnable, V result) {
    super(runnable, result);
  }

  public h(Callable<V> callable) {
    super(callable);
  }

  @Override
  public void setFinished(boolean finished) {
    a = finished;
  }

  @Override
  public void setError(Throwable error) {
    b = error;
  }
}
