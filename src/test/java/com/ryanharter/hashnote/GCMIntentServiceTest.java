/*
 * Drives GCMIntentService through Robolectric while the endpoints server from TestSupport receives
 * registrations. Each test starts the service with an intent through deliver, waits until the
 * service stops itself, and then checks three things: the registration id GCMRegistrar stored,
 * GCMRegistrar's on-server flag, and the set of ids the server holds. setUp must run first,
 * because it makes AsyncTasks run inline and points the app's clients at a new server; tearDown
 * clears that again.
 */
package com.ryanharter.hashnote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.ryanharter.hashnote.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowService;

import java.util.Collections;

import endpoints.EndpointsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the push service: hands GCMIntentService the intents the push-service stand-in starts it
 * with, against the stand-in endpoints server.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private Application app;
    private EndpointsServer server;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread, so TestSupport.idle finishes the work MainActivity
        // starts.
        TestSupport.runAsyncTasksInline();
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    /** Starts the service with the intent as the system would and waits for its worker thread. */
    private void deliver(Intent intent) throws InterruptedException {
        // Creating the service and calling startCommand hands it the intent the way the system
        // would, and the shadow lets the loop below see stopSelf.
        ShadowService service = shadowOf(Robolectric.buildService(GCMIntentService.class, intent)
                .create().startCommand(0, 1).get());
        // Checks up to 1000 times, 10 ms apart, which is roughly ten seconds, before the assertion
        // fails the test rather than letting it hang.
        for (int i = 0; i < 1000 && !service.isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void freshStartRegistersWithThePushServiceAndTheServerOnce() throws Exception {
        // A first launch with no stored id is expected to start the registration intent, and
        // idling lets that happen.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        Intent registration = shadowOf(app).getNextStartedService();
        // The started intent targets GCMIntentService itself, so delivering it plays the push
        // service's reply.
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());

        deliver(registration);

        String regId = GCMRegistrar.getRegistrationId(app);
        // Exactly one id, the one GCMRegistrar stored, must reach the server.
        assertEquals(Collections.singleton(regId), server.getRegistrations());
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));

        // A second launch, with the id stored and marked as registered on the server, must start
        // no service and keep the same id; this is the "once" in the test name.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(regId, GCMRegistrar.getRegistrationId(app));
    }

    @Test
    public void storedIdTheServerLacksIsSentByRegisterIfNeeded() throws Exception {
        // The service this starts is cleared without being delivered, so the server has not been
        // told about the stored id.
        GCMRegistrar.register(app, GCMIntentService.SENDER_ID);
        shadowOf(app).clearStartedServices();

        // registerIfNeeded is expected to send the id without starting a service, so the loop
        // idles the main looper in 10 ms steps, up to 1000 times, until the flag is set.
        GCMIntentService.registerIfNeeded(app);
        for (int i = 0; i < 1000 && !GCMRegistrar.isRegisteredOnServer(app); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        assertEquals(Collections.singleton(GCMRegistrar.getRegistrationId(app)), server.getRegistrations());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void messageRequestsSyncUnregisteringRemovesTheIdAndAnErrorChangesNothing() throws Exception {
        Account account = new Account("me@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // The account has to be both in AccountManager and selected in preferences with sync
        // enabled before a message can sync it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("selected_account_preference", account.name).putBoolean("sync_enabled", true).commit();

        // A bare receive intent counts as a push message; it must lead to one sync request for the
        // account and the app's authority, flagged expedited and manual.
        deliver(new Intent(GCMBaseIntentService.ACTION_RECEIVE));
        ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(account, "com.ryanharter.hashnote");
        assertEquals(1, sync.syncRequests);
        assertTrue(sync.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        assertTrue(sync.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

        GCMRegistrar.register(app, GCMIntentService.SENDER_ID);
        deliver(shadowOf(app).getNextStartedService());
        // An error reply that arrives after a completed registration must leave the id, the
        // server's set and the flag as they were.
        deliver(new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .putExtra(GCMBaseIntentService.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE"));
        assertEquals(Collections.singleton(GCMRegistrar.getRegistrationId(app)), server.getRegistrations());
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));

        GCMRegistrar.unregister(app);
        // Delivering the unregister reply must remove the id from the server and clear the flag.
        deliver(shadowOf(app).getNextStartedService());
        assertTrue(server.getRegistrations().isEmpty());
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }
}
