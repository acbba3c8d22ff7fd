package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The pool's work queue, first in first out.
 */
public class DependencyPriorityBlockingQueue<E extends Dependency & Task & PriorityProvider> extends LinkedBlockingQueue<E> {

  // Called after each task; no task is ever held back here, so there is nothing to put back.
  public void recycleBlockedQueue() {
  }
}
