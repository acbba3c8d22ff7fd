/*
 * The completion hooks afterExecute calls on every task once it has run.
 */
package io.fabric.sdk.android.services.concurrency;

/**
 * A task the pool marks once it has run: setFinished(true) when finished, setError(error) with the
 * run's error or null.
 */
public interface Task {
  void setFinished(boolean finished);

  void setError(Throwable error);
}
