package com.ryanharter.hashnote;

import android.os.Looper;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

import endpoints.EndpointsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test plumbing: loaders and AsyncTasks run inline, so idling the main looper finishes them;
 * the stand-in endpoints server runs on a free port with the app's clients pointed at it.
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

    public static EndpointsServer startServer() throws IOException {
        EndpointsServer server = new EndpointsServer(0);
        server.start();
        System.setProperty(CloudEndpointUtils.ROOT_URL_PROPERTY, server.getRootUrl());
        return server;
    }

    public static void stopServer(EndpointsServer server) {
        System.clearProperty(CloudEndpointUtils.ROOT_URL_PROPERTY);
        server.stop();
    }
}
