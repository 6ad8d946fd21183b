/*
 * Binds the DashClock extension the way its host would, and checks what the extension publishes.
 * mHost plays the host side. publishUpdate puts each ExtensionData on a blocking queue, and
 * addWatchContentUris adds to a copy-on-write list; both structures can take calls from the
 * extension's thread. The test first makes the caller look like the signed host package, then
 * binds and initializes the extension, saves notes, and asks for updates. Each update takes the
 * next published data from the queue.
 */
package com.ryanharter.hashnote.dashclock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;
import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.model.Note;
import com.ryanharter.hashnote.provider.NoteContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExtensionTest {

    /**
     * update polls this for ten seconds, so an update that is never published fails the test
     * instead of hanging it.
     */
    private final BlockingQueue<ExtensionData> mPublished = new LinkedBlockingQueue<>();
    private final List<String> mWatched = new CopyOnWriteArrayList<>();

    /** The DashClock app's side of the binding: records what the extension publishes and watches. */
    private final IExtensionHost.Stub mHost = new IExtensionHost.Stub() {
        @Override
        public void publishUpdate(ExtensionData data) {
            mPublished.add(data);
        }

        @Override
        public void addWatchContentUris(String[] uris) {
            mWatched.addAll(Arrays.asList(uris));
        }

        @Override
        public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
        }

        @Override
        public void removeAllWatchContentUris() {
        }
    };

    /** Asks for an update as DashClock does; the extension answers on its own thread. */
    private ExtensionData update(IExtension extension) throws Exception {
        extension.onUpdate(DashClockExtension.UPDATE_REASON_MANUAL);
        ExtensionData data = mPublished.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing published", data);
        return data;
    }

    @Test
    public void showsRememberNotesAndHidesWithoutThem() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The API answers only a caller whose package carries DashClock's signature.
        PackageInfo dashClock = new PackageInfo();
        dashClock.packageName = "net.nurik.roman.dashclock";
        // The signature comes from the API's private static field, read by reflection, so the
        // check compares equal values.
        dashClock.signatures = new Signature[] {
                ReflectionHelpers.getStaticField(DashClockExtension.class, "DASHCLOCK_SIGNATURE") };
        shadowOf(ctx.getPackageManager()).installPackage(dashClock);
        // Uid 4321 is mapped to that package and made the calling uid, so binder calls seem to
        // come from it.
        shadowOf(ctx.getPackageManager()).setPackagesForUid(4321, dashClock.packageName);
        ShadowBinder.setCallingUid(4321);

        // the extension's hashtag preference holds a name
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(Extension.PREF_HASHTAG, "#remember").commit();
        // The intent carries the extension action and targets Extension, as the host's bind would.
        Intent bind = new Intent(DashClockExtension.ACTION_EXTENSION).setClass(ctx, Extension.class);
        IExtension extension = IExtension.Stub.asInterface(
                Robolectric.buildService(Extension.class, bind).create().get().onBind(bind));
        extension.onInitialize(mHost, false);
        // Initializing must register the notes content URI as the only watched URI.
        assertEquals(Arrays.asList(NoteContract.Notes.CONTENT_URI.toString()), mWatched);

        // With no notes saved, the published data is invisible.
        assertFalse(update(extension).visible());

        // Two notes carry the preferred hashtag and one does not, so the count must be 2.
        for (String text : new String[] { "milk #remember", "#remember keys" }) {
            Note note = new Note();
            note.setContent(text);
            note.save(ctx);
        }
        Note other = new Note();
        other.setContent("bread #shopping");
        other.save(ctx);

        ExtensionData data = update(extension);
        assertTrue(data.visible());
        // The status is the count as text, and the title is the string resource formatted with the
        // hashtag and the count.
        assertEquals("2", data.status());
        assertEquals(ctx.getString(R.string.dashclock_title, "#remember", 2), data.expandedTitle());
        // The body holds one note per line; it is checked for both contents but not for order.
        List<String> body = Arrays.asList(data.expandedBody().split("\n"));
        assertEquals(2, body.size());
        assertTrue(body.containsAll(Arrays.asList("milk #remember", "#remember keys")));
    }
}
