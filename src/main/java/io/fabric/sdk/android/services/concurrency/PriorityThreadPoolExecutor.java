/*
 * Runs work on a ThreadPoolExecutor whose queued items are always PriorityFutureTask or objects
 * already implementing Dependency, Task and PriorityProvider. execute and both newTaskFor
 * overrides do the wrapping, so submit and execute end in the same task type. After each run,
 * afterExecute marks the task finished, stores the throwable it was given, and calls the queue's
 * recycleBlockedQueue before the base hook.
 */
package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Pool sized from the processor count. Each task is wrapped as PriorityFutureTask so afterExecute
 * can treat it as Task.
 */
public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {
  // number of available processors
  private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
  // default core pool size
  private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
  // default maximum pool size
  private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

  //region Constructors
  <T extends Runnable & Dependency & Task & PriorityProvider> PriorityThreadPoolExecutor(
      int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit unit,
      DependencyPriorityBlockingQueue<T> workQueue, ThreadFactory threadFactory) {
    // The raw cast is needed because the base constructor takes BlockingQueue<Runnable>, while
    // this queue's element type is the bounded T.
    super(corePoolSize, maxPoolSize, keepAliveTime, unit, (BlockingQueue) workQueue, threadFactory);
    // Starts every core thread up front, so early tasks skip thread creation.
    this.prestartAllCoreThreads();
  }
//endregion

  public static PriorityThreadPoolExecutor create() {
    // For example, 4 processors give 5 core threads and at most 9.
    return create(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE);
  }

  //region Public Methods
  public static <T extends Runnable & Dependency & Task & PriorityProvider> PriorityThreadPoolExecutor
  create(final int corePoolSize, final int maxPoolSize) {
    // Threads above the core size exit after one idle second. All threads run at priority 10.
    return new PriorityThreadPoolExecutor(corePoolSize, maxPoolSize, 1, TimeUnit.SECONDS,
        new DependencyPriorityBlockingQueue<>(), new PriorityThreadFactory(Thread.MAX_PRIORITY));
  }
//endregion

  //region Override ThreadPoolExecutor Methods
  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    // Assumes every runnable implements Task. Runnables that PriorityTask.isProperDelegate rejects
    // are wrapped in PriorityFutureTask by execute first.
    Task task = (Task) r;
    task.setFinished(true);
    task.setError(t);
    getDependencyQueue().recycleBlockedQueue();
    super.afterExecute(r, t);
  }

  public DependencyPriorityBlockingQueue getDependencyQueue() {
    // Calls super.getQueue and not getQueue, because getQueue is overridden to call this method
    // and would recurse without end.
    return (DependencyPriorityBlockingQueue) super.getQueue();
  }

  @Override
  public void execute(final Runnable runnable) {
    // A task made by submit already passes this check, because submit builds it through
    // newTaskFor. For example, submit(callable) gives a PriorityFutureTask that goes straight to
    // super.execute and is not wrapped twice.
    if (PriorityTask.isProperDelegate(runnable)) {
      super.execute(runnable);
    } else {
      // Plain runnables get a PriorityFutureTask with a null result, so the cast in afterExecute
      // holds.
      super.execute(newTaskFor(runnable, null));
    }
  }

  @Override
  public BlockingQueue getQueue() {
    return getDependencyQueue();
  }

  @Override
  protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
    return new PriorityFutureTask<T>(runnable, value);
  }

  @Override
  protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
    return new PriorityFutureTask<T>(callable);
  }
//endregion

  protected static final class PriorityThreadFactory implements ThreadFactory {
    /**
     * Applied to every thread this factory makes; create passes Thread.MAX_PRIORITY.
     */
    private final int priority;

    //region Constructors
    public PriorityThreadFactory(final int priority) {
      this.priority = priority;
    }
  //endregion

  //region Override ThreadFactory Methods

    @Override
    public Thread newThread(final Runnable runnable) {
      // The new thread takes its daemon status and thread group from the thread that calls
      // newThread.
      Thread thread = new Thread(runnable);
      thread.setPriority(priority);
      // Every pool thread gets the same name, "Queue".
      thread.setName("Queue");

      return thread;
    }
    //endregion
  }
}
