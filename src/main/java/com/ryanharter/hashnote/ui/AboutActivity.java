/*
 * Hosts the AboutFragment and answers its licenses callback by loading a bundled HTML asset into a
 * WebView shown in a dialog. Analytics tracking starts and stops with the activity's visible
 * lifetime, and only while the analytics setting is on.
 */
package com.ryanharter.hashnote.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.util.AnalyticsUtils;

/**
 * A shell activity holding the {@link AboutFragment}, which shows the open source licenses here.
 */
public class AboutActivity extends Activity implements AboutFragment.Callbacks {
	
	private static final String LICENSES_URL = "file:///android_asset/licenses.html";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On recreation the fragment manager restores the existing fragment.
		if (savedInstanceState == null) {
			// android.R.id.content makes the fragment fill the activity, so no layout file is
			// needed.
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, new AboutFragment())
					.commit();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (AnalyticsUtils.isAnalyticsEnabled(this)) {
			EasyTracker.getInstance().activityStart(this);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (AnalyticsUtils.isAnalyticsEnabled(this)) {
			EasyTracker.getInstance().activityStop(this);
		}
	}
	
	@Override
	public void onOpenSourceLicensesClick() {
		// Each click builds a new WebView and dialog, so the page is reloaded every time.
		WebView webView = new WebView(this);
		webView.loadUrl(LICENSES_URL);
		
		AlertDialog d = new AlertDialog.Builder(this)
			.setTitle(R.string.open_source_licenses)
			.setView(webView)
			.create();
		
		d.show();
	}
}
