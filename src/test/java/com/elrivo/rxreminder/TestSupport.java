package com.elrivo.rxreminder;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/**
 * Shared by the tests: the support CursorLoader and the AsyncTasks run on real background threads,
 * so the main looper is idled in a bounded loop until their results are there. Each test class
 * calls idle() after each test: Robolectric's content resolver makes its provider on first use for
 * the application of that moment, so a query still running after a test would hand the next test
 * that test's database.
 */
public final class TestSupport {

    /** The loaders' pool: a public field of the support library's package-private ModernAsyncTask. */
    private static final ThreadPoolExecutor LOADERS = ReflectionHelpers.getStaticField(
            ReflectionHelpers.loadClass(TestSupport.class.getClassLoader(), "android.support.v4.content.ModernAsyncTask"),
            "THREAD_POOL_EXECUTOR");

    private TestSupport() {
    }

    /** Idles the main looper until done holds, for at most about ten seconds; returns done's value. */
    public static boolean idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** Lets background work settle: idles the main looper until no task runs or waits in the background. */
    public static void idle() {
        idleUntil(() -> backgroundIdle() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * No AsyncTask or loader task queued or running, nor a pool thread that is starting one. The
     * app's AsyncTasks all go through the serial executor, which holds each from its queueing until
     * it has run: AsyncTask's own pool hands a task over to a waiting thread that can still read as
     * waiting, and so as idle, until the machine gives it time.
     */
    private static boolean backgroundIdle() {
        synchronized (AsyncTask.SERIAL_EXECUTOR) {
            if (ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null) {
                return false;
            }
        }
        if (LOADERS.getActiveCount() > 0 || !LOADERS.getQueue().isEmpty()) {
            return false;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().contains("AsyncTask #") && thread.getState() == Thread.State.RUNNABLE) {
                return false;
            }
        }
        return true;
    }
}
