/*
 * Checks the order in which a TaskQueue runs tasks. A first task blocks the worker on a gate while
 * five more are queued. Once the gate opens, the recorded runs must follow priority order, with
 * tasks of equal priority in the order they were added.
 */
package com.sunmi.externalprinterlibrary2.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TaskQueueTest {
    private final List<String> ran = new ArrayList<>();
    /**
     * One count per task, six in all, so the test can wait for every run.
     */
    private final CountDownLatch done = new CountDownLatch(6);

    private BaseTask task(String name, Priority priority, CountDownLatch waitFor) {
        // Only the priority matters here; the other two constructor arguments are left null.
        return new BaseTask(null, null, priority) {
            @Override
            public void run() {
                try {
                    waitFor.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                synchronized (ran) {
                    ran.add(name);
                }
                done.countDown();
            }
        };
    }

    @Test
    public void runsByPriorityThenInOrderQueued() throws Exception {
        TaskQueue queue = new TaskQueue();
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch open = new CountDownLatch(0);
        queue.add(task("first", Priority.LOW, gate));
        // Gives the queue time to start the first task and block on the gate; otherwise that LOW
        // task would wait its turn by priority and not run first.
        Thread.sleep(200);
        queue.add(task("low", Priority.LOW, open));
        queue.add(task("normal1", Priority.NORMAL, open));
        queue.add(task("high", Priority.HIGH, open));
        queue.add(task("normal2", Priority.NORMAL, open));
        queue.add(task("high2", Priority.HIGH, open));
        gate.countDown();
        // Waits at most 10 s; if some tasks have not run by then, the list is shorter and the
        // assertion fails.
        done.await(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("first", "high", "high2", "normal1", "normal2", "low"), ran);
    }
}
