package io.fabric.sdk.android.services.concurrency;

/**
 * A task the pool marks once it has run: b(true) when finished, a(error) with the run's error or
 * null.
 */
public interface l {
  void b(boolean finished);

  void a(Throwable error);
}
