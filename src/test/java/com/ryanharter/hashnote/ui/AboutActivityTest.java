/*
 * Starts the About screen and walks each control on it in one test: the version label and hidden
 * FAQ, the contact button's mail chooser, the logo link, the acknowledgements and licenses
 * dialogs, and the home button.
 */
package com.ryanharter.hashnote.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsVersionLinksDialogsAndGoesHome() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TestSupport.idle();
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // Pinning the version name makes the label and the mail subject below checkable against
        // known text.
        assertEquals("1.0", versionName);
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.faq).getVisibility());

        activity.findViewById(R.id.contact_us).performClick();
        // Contact opens a chooser whose wrapped intent is the mail itself, so the checks unwrap
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {activity.getString(R.string.feedback_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.feedback_subject_version, versionName), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.company_logo).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(activity.getString(R.string.company_uri), link.getDataString());

        activity.findViewById(R.id.acknowledgements).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.acknowledgements_content), shadowOf(dialog).getMessage().toString());

        activity.findViewById(R.id.licenses).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The licenses dialog's view is a WebView loading the bundled asset, so the asset is also
        // checked to be non-empty.
        WebView web = (WebView) shadowOf(dialog).getView();
        assertEquals("file:///android_asset/licenses.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(activity.getAssets().open("licenses.html").available() > 0);

        // Up from the action bar finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
