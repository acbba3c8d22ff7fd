/*
 * Loads through a ValueLoader on the first get and returns the kept value afterwards; get is
 * synchronized, so two threads never load at once.
 */
package io.fabric.sdk.android.services.cache;

import android.content.Context;

/**
 * Keeps the first value its loader returns; later calls get that value without loading again.
 */
public class MemoryValueCache<T> {
  private T value;

  public synchronized T get(Context context, ValueLoader<T> loader) throws Exception {
    // A null result is not kept, so the next call runs the loader again.
    if (value == null) {
      value = loader.load(context);
    }
    return value;
  }
}
