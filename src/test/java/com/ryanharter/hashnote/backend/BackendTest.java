/*
 * Exercises the backend classes against the endpoints server from TestSupport, with one Google
 * account added to the shadow AccountManager so that a credential can name it. HashnoteBackend is
 * checked through its blocking calls. HashnoteBackendAsync is checked through callbacks whose
 * answers collect in a list that await waits on by idling the main looper. RegistrationBackend is
 * checked through the set of ids the server ends up holding. Before each test, setUp adds the
 * account and starts the server; afterwards, tearDown stops it and clears the root URL.
 */
package com.ryanharter.hashnote.backend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.ryanharter.hashnote.TestSupport;
import com.ryanharter.hashnote.model.Note;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import endpoints.EndpointsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private static final String NAME = "me@example.com";

    private Context ctx;
    private EndpointsServer server;

    @Before
    public void setUp() throws IOException {
        ctx = RuntimeEnvironment.getApplication();
        // signedIn builds a credential that selects this account by name, so the account must
        // exist first.
        shadowOf(AccountManager.get(ctx)).addAccount(new Account(NAME, "com.google"));
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    /**
     * The generic type hands back the same subclass, which lets HashnoteBackendAsync, a subclass
     * of HashnoteBackend, go through here as well.
     */
    private <B extends HashnoteBackend> B signedIn(B backend) {
        backend.setCredential(GoogleAccountCredential.usingAudience(ctx, "server:client_id:x")
                .setSelectedAccountName(NAME));
        return backend;
    }

    /**
     * The note is unsaved, with both timestamps set to now; it has no server id until insert
     * returns one.
     */
    private static Note note(String content) {
        Note note = new Note();
        note.setContent(content);
        note.setCreatedAt(new Date());
        note.setUpdatedAt(new Date());
        return note;
    }

    /**
     * Keeps the order of the notes, so the assertions also check the order the backend returns
     * them in.
     */
    private static List<String> contents(List<Note> notes) {
        List<String> contents = new ArrayList<>();
        for (Note note : notes) {
            contents.add(note.getContent());
        }
        return contents;
    }

    @Test
    public void hashnoteBackendCallsReachTheServer() throws IOException {
        HashnoteBackend backend = signedIn(new HashnoteBackend());
        // The returned note carries the server id that get uses below.
        Note a = backend.insert(note("a"));
        a.setContent("a changed");
        backend.update(a);
        assertEquals("a changed", backend.get(a.getServerId()).getContent());

        // insertAll and updateAll are expected to answer in the order the notes were sent, and the
        // contents comparison relies on that.
        List<Note> more = backend.insertAll(Arrays.asList(note("b"), note("c")));
        more.get(0).setContent("b changed");
        assertEquals(Arrays.asList("b changed", "c"), contents(backend.updateAll(more)));
        assertEquals(Arrays.asList("a changed", "b changed", "c"), contents(backend.list()));

        // After one single delete and one batch delete, the list must be empty.
        backend.delete(a);
        backend.deleteAll(more);
        assertTrue(backend.list().isEmpty());
    }

    @Test
    public void asyncCallAnswersOnTheMainLooperAndAnErrorReachesOnError() throws Exception {
        // Each callback appends one answer, and await idles until the count reaches the next
        // number, so the final list also checks the order: "x", then 404, then
        // IllegalStateException.
        HashnoteBackendAsync backend = signedIn(new HashnoteBackendAsync(ctx));
        final List<Object> answers = new ArrayList<>();
        backend.insert(note("x"), new HashnoteCallbackHandler<Note>() {
            @Override
            public void onComplete(Note result) {
                // Records "elsewhere" instead of the content if the callback ran off the main
                // looper, which makes the final comparison fail.
                answers.add(Looper.myLooper() == Looper.getMainLooper() ? result.getContent() : "elsewhere");
            }
        });
        await(answers, 1);
        Note unknown = note("unknown");
        // The test expects the server not to know this id, so onError must receive a
        // GoogleJsonResponseException with status 404.
        unknown.setServerId("999");
        backend.get(unknown, new HashnoteCallbackHandler<Note>() {
            @Override
            public void onComplete(Note result) {
                answers.add(result);
            }

            @Override
            public void onError(IOException ie) {
                answers.add(((GoogleJsonResponseException) ie).getStatusCode());
            }
        });
        await(answers, 2);
        // a call made before signing in fails through onError too
        new HashnoteBackendAsync(ctx).list(new HashnoteCallbackHandler<List<Note>>() {
            @Override
            public void onComplete(List<Note> result) {
                answers.add(result);
            }

            @Override
            public void onError(IOException ie) {
                // The test expects this cause to be IllegalStateException, because no credential
                // was set.
                answers.add(ie.getCause().getClass());
            }
        });
        await(answers, 3);
        assertEquals(Arrays.<Object>asList("x", 404, IllegalStateException.class), answers);
    }

    /** Runs the main looper until the background call has posted its answer. */
    private static void await(List<Object> answers, int count) throws InterruptedException {
        // Each round runs the callbacks posted so far; 1000 rounds 10 ms apart give the background
        // call about ten seconds.
        for (int i = 0; i < 1000 && answers.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, answers.size());
    }

    @Test
    public void registrationBackendRegistersUpdatesAndUnregisters() throws IOException {
        RegistrationBackend backend = new RegistrationBackend();
        backend.register("one");
        backend.register("two");
        backend.update("one", "three");
        backend.unregister("two");
        // register adds "one" and "two", update swaps "one" for "three", and unregister drops
        // "two", so only "three" is left.
        assertEquals(Collections.singleton("three"), server.getRegistrations());
    }
}
