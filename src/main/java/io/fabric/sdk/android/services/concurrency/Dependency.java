package io.fabric.sdk.android.services.concurrency;

/**
 * Marks a task the pool's queue accepts; see PriorityTask.
 */
public interface Dependency {
}
