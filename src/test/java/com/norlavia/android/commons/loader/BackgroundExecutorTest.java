/*
 * Checks how BackgroundExecutor decides whether a submitted task is already pending. The first
 * test swaps the private thread pool for one that runs each command on the calling thread, so a
 * task has finished by the time run returns. The second test keeps the executor's own pool and
 * uses a latch to hold one task open while another is submitted. Callback ignores loading and
 * errors and counts down its latch, if it has one, on success.
 */
package com.norlavia.android.commons.loader;

import com.norlavia.android.commons.error.ErrorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackgroundExecutorTest {

    /** A task that ends before submit returns (here run on the submitting thread) leaves nothing
     * pending, so the same task and argument run again on the next submit. */
    @Test
    public void finishedTaskRunsAgain() throws Exception {
        final BackgroundExecutor executor = new BackgroundExecutor();
        // Reflection replaces the private threadPool field; this pool's execute runs the command
        // at once, so the run count can be read right after each call.
        final Field pool = BackgroundExecutor.class.getDeclaredField("threadPool");
        pool.setAccessible(true);
        pool.set(executor, new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // A one-element array lets the anonymous task change the count.
        final int[] runs = {0};
        final BackgroundTask<String, String> task = new BackgroundTask<String, String>(executor) {
            @Override
            protected String execute(String argument) {
                runs[0]++;
                return argument;
            }
        };
        task.run("a", new Callback<String, String>(null));
        // Same task and same argument "a" as before; if the first run still counted as pending,
        // this call would not run and the count would stay at 1.
        task.run("a", new Callback<String, String>(null));
        assertEquals(2, runs[0]);
    }

    /** Two different task classes with no argument are two tasks: the second runs while the first
     * is still pending. */
    @Test
    public void otherTaskClassWithNullArgumentRuns() throws Exception {
        final BackgroundExecutor executor = new BackgroundExecutor();
        final CountDownLatch second = new CountDownLatch(1);
        new BackgroundTask<Void, Boolean>(executor) {
            @Override
            protected Boolean execute(Void argument) throws Exception {
                // Blocks for up to five seconds until the second task succeeds, keeping this task
                // pending meanwhile; it returns false if that never happens.
                return second.await(5, TimeUnit.SECONDS);
            }
        }.run(null, new Callback<Void, Boolean>(null));
        new BackgroundTask<Void, Boolean>(executor) {
            @Override
            protected Boolean execute(Void argument) {
                return true;
            }
        }.run(null, new Callback<Void, Boolean>(second));
        // True only if the second task, another anonymous class also with a null argument, reached
        // onSuccess while the first waited; had it been taken for the pending first task, the wait
        // would time out.
        assertTrue(second.await(5, TimeUnit.SECONDS));
    }

    private static class Callback<A, V> implements LoadCallback<A, V> {
        /**
         * Null means a success needs no signal.
         */
        private final CountDownLatch success;

        Callback(CountDownLatch success) {
            this.success = success;
        }

        @Override
        public void onLoading(A argument) {
        }

        @Override
        public void onError(A argument, ErrorInfo errorInfo) {
        }

        @Override
        public void onSuccess(A argument, V value) {
            if (success != null) {
                success.countDown();
            }
        }
    }
}
