package com.sunmi.externalprinterlibrary2.task;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A printer's task queue: one worker thread runs its tasks HIGH before NORMAL before LOW and,
 * within one priority, in the order queued (SEQ).
 */
public class TaskQueue {
  private final PriorityBlockingQueue<BaseTask> tasks = new PriorityBlockingQueue<>(11,
      Comparator.<BaseTask, Priority>comparing(task -> task.priority).thenComparingLong(task -> task.SEQ));
  private long seq;
  private Thread worker;

  public synchronized void add(BaseTask task) {
    task.SEQ = seq++;
    tasks.add(task);
    if (worker == null) {
      worker = new Thread(this::work, "CloudPrinter-tasks");
      worker.setDaemon(true);
      worker.start();
    }
  }

  private void work() {
    while (true) {
      try {
        tasks.take().run();
      } catch (InterruptedException e) {
        return;
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }
}
