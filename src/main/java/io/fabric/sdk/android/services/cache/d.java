package io.fabric.sdk.android.services.cache;

import android.content.Context;

/**
 * Loads a value from a context; b_2 keeps what it loads.
 */
public interface d<T> {
  T c(Context context) throws Exception;
}
