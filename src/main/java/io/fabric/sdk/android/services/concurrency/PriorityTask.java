/*
 * Checks whether a runnable already carries all three marker interfaces the pool's queue needs.
 */
package io.fabric.sdk.android.services.concurrency;

public class PriorityTask {
  // True when the object is already a task the pool can queue as it is, with no PriorityFutureTask around it.
  public static boolean isProperDelegate(Object task) {
    return task instanceof Dependency && task instanceof Task && task instanceof PriorityProvider;
  }
}
