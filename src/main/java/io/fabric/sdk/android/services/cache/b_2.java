package io.fabric.sdk.android.services.cache;

import android.content.Context;

/**
 * Keeps the first value its loader returns; later calls get that value without loading again.
 */
public class b_2<T> {
  private T a;

  public synchronized T a(Context context, ValueLoader<T> loader) throws Exception {
    if (a == null) {
      a = loader.load(context);
    }
    return a;
  }
}
