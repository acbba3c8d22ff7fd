package io.fabric.sdk.android.services.concurrency;

/**
 * Marks a task the pool's queue accepts; see j.
 */
public interface PriorityProvider {
}
