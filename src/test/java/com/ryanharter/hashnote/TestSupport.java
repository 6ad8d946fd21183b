package com.ryanharter.hashnote;

import android.os.Looper;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test plumbing: loaders and AsyncTasks run inline, so idling the main looper finishes them.
 */
public final class TestSupport {
    private TestSupport() {}

    public static void runAsyncTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
