/*
 * Runs a plain Runnable and a Callable through a pool from create and checks that both complete.
 */
package io.fabric.sdk.android.services.concurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PriorityThreadPoolExecutorTest {

  @Test
  public void poolRunsSubmittedWork() throws Exception {
    PriorityThreadPoolExecutor pool = PriorityThreadPoolExecutor.create();
    try {
      // Equal right away only because the constructor prestarts all core threads.
      assertEquals(pool.getCorePoolSize(), pool.getPoolSize());
      final CountDownLatch ran = new CountDownLatch(1);
      pool.execute(new Runnable() {
        @Override
        public void run() {
          ran.countDown();
        }
      });
      // Bounded waits make a stuck pool fail the test instead of hanging it.
      assertTrue(ran.await(5, TimeUnit.SECONDS));
      // submit builds a PriorityFutureTask through newTaskFor, and its result, 42, comes back
      // through get.
      assertEquals(42, (int) pool.submit(new Callable<Integer>() {
        @Override
        public Integer call() {
          return 6 * 7;
        }
      }).get(5, TimeUnit.SECONDS));
    } finally {
      pool.shutdown();
    }
  }
}
