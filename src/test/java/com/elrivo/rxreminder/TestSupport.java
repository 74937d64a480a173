package com.elrivo.rxreminder;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: the support CursorLoader and the AsyncTasks run on real background threads,
 * so the main looper is idled in a bounded loop until their results are there.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Idles the main looper until done holds, for at most about five seconds; returns done's value. */
    public static boolean idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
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

    /** Lets background work settle: idles the main looper for about a quarter of a second. */
    public static void idle() {
        for (int i = 0; i < 10; i++) {
            idleUntil(() -> true);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
