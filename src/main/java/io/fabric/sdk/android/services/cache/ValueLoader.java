/*
 * Supplies the value MemoryValueCache fetches on a miss; anything load throws passes out of get.
 */
package io.fabric.sdk.android.services.cache;

import android.content.Context;

/**
 * Loads a value from a context; MemoryValueCache keeps what it loads.
 */
public interface ValueLoader<T> {
  T load(Context context) throws Exception;
}
