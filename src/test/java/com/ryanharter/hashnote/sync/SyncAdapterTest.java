/*
 * Drives the app's sync adapter the way the sync manager would: each test stores an account and
 * turns sync on, starts an endpoints server through TestSupport, clears the service's kept adapter
 * and binds a new one. Notes are written through Note.save, a sync is started over the binder and
 * awaited, and the result is checked by comparing local provider rows with what a second backend
 * client for the same account lists. The tests cover the first upload, a two-sided merge, the two
 * switches that stop a sync, and which writes ask for a sync.
 */
package com.ryanharter.hashnote.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.TestSupport;
import com.ryanharter.hashnote.backend.HashnoteBackend;
import com.ryanharter.hashnote.model.Note;
import com.ryanharter.hashnote.provider.NoteContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import endpoints.EndpointsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the sync manager: binds the manifest's sync service and runs syncs through its binder
 * against the stand-in endpoints server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    /**
     * Account name shared by the AccountManager entry, the selected-account preference and the
     * remote client, so all three refer to one account.
     */
    private static final String NAME = "me@example.com";
    private static final String AUTHORITY = "com.ryanharter.hashnote";

    private final Account account = new Account(NAME, "com.google");
    private Context ctx;
    private SharedPreferences prefs;
    private EndpointsServer server;
    /**
     * Binder interface of the bound service; setUp fills it, and the last test rebinds it before
     * syncing.
     */
    private ISyncAdapter adapter;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(ctx)).addAccount(account);
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // These two preferences are the switches syncOffOrNoAccountChosenTouchesNothing later
        // flips; the other tests run with both set.
        prefs.edit().putString("selected_account_preference", NAME).putBoolean("sync_enabled", true).commit();
        // Started here and stopped in tearDown, so each test has its own server.
        server = TestSupport.startServer();

        // Each test is a new process: the adapter kept for the last test's process is gone.
        Field kept = SyncService.class.getDeclaredField("sSyncAdapter");
        // The field is static, so it is written with a null receiver once the access check is
        // turned off.
        kept.setAccessible(true);
        kept.set(null, null);
        adapter = bind();
    }

    /** Binds the manifest's sync service as the system does for each sync. */
    private ISyncAdapter bind() {
        // setPackage limits resolution to this app's own services, so the assertions below check
        // this app's manifest entry.
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(ctx.getPackageName());
        ServiceInfo info = ctx.getPackageManager().resolveService(intent, PackageManager.GET_META_DATA).serviceInfo;
        assertEquals(SyncService.class.getName(), info.name);
        // The sync adapter meta-data must point at the syncadapter XML resource, which is what the
        // system reads for the adapter's settings.
        assertEquals(R.xml.syncadapter, info.metaData.getInt("android.content.SyncAdapter"));
        // create() runs the service's onCreate before onBind, as a real bind would; the returned
        // binder is then wrapped as the adapter's remote interface.
        IBinder binder = Robolectric.buildService(SyncService.class, intent).create().get().onBind(intent);
        return ISyncAdapter.Stub.asInterface(binder);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    /** Starts a sync through the adapter's binder and waits for it to report back. */
    private SyncResult sync() throws Exception {
        // A one-element array lets the anonymous callback hand the result back, since captured
        // locals must be effectively final.
        final SyncResult[] finished = new SyncResult[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Makes the binder call appear to come from the system uid, the caller a real sync manager
        // would have.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished[0] = result;
                done.countDown();
            }
        }, AUTHORITY, account, new Bundle());
        // If onFinished is not called within 20 seconds the assertion fails the test instead of
        // letting it hang.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return finished[0];
    }

    /** The backend as another device of the same account reaches it. */
    private HashnoteBackend remote() {
        HashnoteBackend backend = new HashnoteBackend();
        // Uses the same account name as the app's selected account, so this client sees the notes
        // the sync uploads.
        backend.setCredential(GoogleAccountCredential.usingAudience(ctx, "server:client_id:x")
                .setSelectedAccountName(NAME));
        return backend;
    }

    /**
     * Creates and persists a local note; the returned object keeps its id, so a test can change it
     * and save it again.
     */
    private Note save(String content) {
        Note note = new Note();
        note.setContent(content);
        note.save(ctx);
        return note;
    }

    /** Every local row, deleted ones too: server id to content. */
    private Map<String, String> local() {
        // Keys are server ids, so every row not yet uploaded maps to the null key and such rows
        // overwrite one another.
        Map<String, String> notes = new HashMap<>();
        Cursor c = ctx.getContentResolver().query(NoteContract.Notes.CONTENT_URI,
                new String[] {"note_server_id", "note_content"}, null, null, null);
        while (c.moveToNext()) {
            notes.put(c.getString(0), c.getString(1));
        }
        c.close();
        return notes;
    }

    private Map<String, String> remoteNotes() throws Exception {
        Map<String, String> notes = new HashMap<>();
        for (Note note : remote().list()) {
            notes.put(note.getServerId(), note.getContent());
        }
        return notes;
    }

    private String serverId(String content) {
        // Linear scan over local(); returns the first id, in map iteration order, whose content
        // matches exactly, or null when none does.
        for (Map.Entry<String, String> e : local().entrySet()) {
            if (content.equals(e.getValue())) return e.getKey();
        }
        return null;
    }

    @Test
    public void firstSyncUploadsNewLocalNotesAndStoresTheirServerIds() throws Exception {
        // Three local notes, one deleted before any sync: only the two live ones should reach the
        // server.
        save("#one first");
        save("second");
        Note neverSent = save("never sent");
        neverSent.setDeleted(true);
        neverSent.save(ctx);

        SyncResult result = sync();

        Map<String, String> remote = remoteNotes();
        assertEquals(2, remote.size());
        assertTrue(remote.containsValue("#one first"));
        // local() includes deleted rows, so equality with the two-note remote map shows the
        // never-sent row was removed and both uploads stored their server ids.
        assertEquals(remote, local());
        // Trace of the stats: two uploads are counted as updates and the one local removal as a
        // delete.
        assertEquals(2, result.stats.numUpdates);
        assertEquals(1, result.stats.numDeletes);
    }

    @Test
    public void laterSyncMergesNewestWinsAndFollowsDeletes() throws Exception {
        save("changed there");
        Note changedHere = save("changed here");
        Note deletedHere = save("deleted here");
        save("deleted there");
        // After this first sync all four notes exist on both sides with server ids, which the
        // remote edits below look up by content.
        sync();

        HashnoteBackend remote = remote();
        Note there = remote.get(serverId("changed there"));
        there.setContent("newer from there");
        // Pushes the remote copy one minute (60000 ms) past its synced time so the remote version
        // is the newer one.
        there.setUpdatedAt(new Date(there.getUpdatedAt().getTime() + 60000));
        remote.update(there);
        remote.delete(serverId("deleted there"));
        Note onlyThere = new Note();
        onlyThere.setContent("#only there");
        onlyThere.setCreatedAt(new Date());
        onlyThere.setUpdatedAt(new Date());
        remote.insert(onlyThere);
        // Local edit and local delete made after the first sync, each saved so it waits for the
        // next one.
        changedHere.setContent("newer from here");
        changedHere.save(ctx);
        deletedHere.setDeleted(true);
        deletedHere.save(ctx);

        sync();

        Map<String, String> remoteNotes = remoteNotes();
        // Four synced notes, minus one deleted on each side, plus the one created remotely, leaves
        // three.
        assertEquals(3, remoteNotes.size());
        assertTrue(remoteNotes.containsValue("newer from there"));
        assertTrue(remoteNotes.containsValue("newer from here"));
        assertTrue(remoteNotes.containsValue("#only there"));
        assertEquals(remoteNotes, local());
        // The uploaded note keeps the local edit's updatedAt on the server rather than getting a
        // new one.
        assertEquals(changedHere.getUpdatedAt(), remote.get(serverId("newer from here")).getUpdatedAt());
    }

    @Test
    public void syncOffOrNoAccountChosenTouchesNothing() throws Exception {
        save("stays here");
        // The first sync runs with sync turned off, the second with it on but an empty account
        // name.
        prefs.edit().putBoolean("sync_enabled", false).commit();
        sync();
        prefs.edit().putBoolean("sync_enabled", true).putString("selected_account_preference", "").commit();
        SyncResult result = sync();

        assertTrue(remoteNotes().isEmpty());
        // The note was never uploaded, so its server id is still null and it is found under the
        // null key.
        assertEquals("stays here", local().get(null));
        assertEquals(0, result.stats.numUpdates);
    }

    @Test
    public void localChangeRequestsSyncButTheSyncsOwnWritesDoNot() throws Exception {
        save("local change");
        // Saving the note made exactly one sync request for this account and authority.
        assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);

        // Rebinds, as the system binds the service for each sync, so this sync goes through a
        // newly bound service.
        adapter = bind();
        sync();

        assertEquals(1, remoteNotes().size());
        // Still one: the writes the sync made, such as storing the server id, asked for no further
        // sync.
        assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
    }
}
