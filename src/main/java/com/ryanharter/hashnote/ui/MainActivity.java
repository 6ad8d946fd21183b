/*
 * Hosts the note list beside a tag filter list, sending filter choices to the list and note taps
 * to an edit intent that carries the current filter. onCreate sets up the optional drawer toggle,
 * installs both fragments, seeds sample notes from a raw JSON resource, and starts billing setup.
 * Only after setup succeeds is the inventory queried; its listener stores an ad-purchase flag in
 * default preferences and asks the list fragment to refresh ad visibility. The drawer toggle must
 * be synced in onPostCreate and on configuration changes to keep its indicator correct.
 */
package com.ryanharter.hashnote.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.github.rharter.inappbillingutils.IabHelper;
import com.github.rharter.inappbillingutils.IabResult;
import com.github.rharter.inappbillingutils.Inventory;
import com.github.rharter.inappbillingutils.Purchase;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ryanharter.hashnote.GCMIntentService;
import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.model.Note;
import com.ryanharter.hashnote.provider.NoteContract;
import com.ryanharter.hashnote.util.AnalyticsUtils;
import com.ryanharter.hashnote.util.AppRater;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;

public class MainActivity extends Activity
		implements NoteListFragment.Callbacks, FilterListFragment.Callbacks {
	
	public static final String PREF_ASKED_TO_SYNC = "asked_to_sync";
	/**
	 * Private preferences file used only for sample-data versioning; the ad flag goes to the
	 * default preferences instead.
	 */
	private static final String SHARED_PREFS = "Hashnote";
	
	private NoteListFragment mListFragment;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Last tag chosen in the filter list; null until onFilter runs, and read when opening a note.
	 */
	private String mFilter;
	private View mFilterFragmentContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EasyTracker.getInstance().setContext(this);
		
		setContentView(R.layout.main);

		AnalyticsUtils.app_launched(this);
		AppRater.app_launched(this);
		
		// Layouts without a drawer return null here, leaving mDrawerToggle null; every later use
		// checks for that.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer != null) {
			mDrawerToggle = new ActionBarDrawerToggle(this, drawer, R.drawable.ic_drawer, R.string.open_drawer, R.string.close_drawer) {};
			
			drawer.setDrawerListener(mDrawerToggle);
			
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}

		if (mListFragment == null) {
			mListFragment = new NoteListFragment();
		}
		// Fragments are replaced on each creation, so a recreated activity shows the fresh list
		// instance held in mListFragment, which onFilter and the inventory listener call.
		getFragmentManager().beginTransaction()
				.replace(R.id.fragment_list, mListFragment)
				.commit();
		getFragmentManager().beginTransaction()
				.replace(R.id.fragment_filter, new FilterListFragment())
				.commit();
		
		populateSampleData();
		
		mIabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		// Setup finishes asynchronously; if it fails, no inventory query runs and the stored ad
		// flag keeps its previous value.
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					mIabHelper.queryInventoryAsync(mInventoryReceivedListener);
				}
			}
		});
		
		// Registration runs only on a first creation, not when the activity is recreated after a
		// rotation.
		if (savedInstanceState == null) {
			GCMIntentService.registerIfNeeded(getApplication());
		}
	}
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	
    	if (mDrawerToggle != null) {
    		// Called after state restore so the home indicator matches whether the drawer was left
    		// open.
    		mDrawerToggle.syncState();
    	}
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (mDrawerToggle != null) {
    		mDrawerToggle.onConfigurationChanged(newConfig);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The drawer toggle gets the first chance at the home button; when it consumes the item
		// the menu switch is skipped.
		if (mDrawerToggle == null || !mDrawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case R.id.settings:
				startActivity(new Intent(MainActivity.this, SettingsActivity.class));
				handled = true;
				break;
			case R.id.about:
				startActivity(new Intent(MainActivity.this, AboutActivity.class));
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
			}
		} else {
			handled = true;
		}
		
		return handled;
	}
	
	@Override
	public void onNoteSelected(long id) {
		Uri uri;
		// An id of 0 opens the editor on the collection URI to create a new note rather than edit
		// one.
		if (id == 0) {
			uri = NoteContract.Notes.CONTENT_URI;
		} else {
			uri = NoteContract.Notes.buildNoteUri(id);
		}

		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setData(uri);

		if (!TextUtils.isEmpty(mFilter)) {
			String content = mFilter.replace("|", " ");
			intent.putExtra("filter", content);
		}
		startActivity(intent);
	}
	
	@Override
	public void onFilter(String tag) {
		mFilter = tag;
		mListFragment.filter(tag);
	}
	
	// SERVICES
	IabHelper mIabHelper;
	
	
	// IAP
	IabHelper.QueryInventoryFinishedListener mInventoryReceivedListener = new IabHelper.QueryInventoryFinishedListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// A failed query leaves the stored flag untouched.
			if (!result.isFailure()) {
				Purchase updatePurchase = inventory.getPurchase("sync");
				Purchase adPurchase = inventory.getPurchase("disable_ads");
				// Owning either product hides ads, e.g. a user with only "sync" still gets the
				// flag set to true.
				if (updatePurchase != null || adPurchase != null) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					prefs.edit().putBoolean("disable_ads_purchased", true).commit();
					
					mListFragment.updateAdVisibility();
				} else {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					prefs.edit().putBoolean("disable_ads_purchased", false).commit();
					
					mListFragment.updateAdVisibility();
				}
			}
		}
	};
	
	
	// SAMPLE DATA
	
	private void populateSampleData() {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		// A fresh install starts at version 0, so every sample set is added.
		int version = prefs.getInt("sample_version", 0);
		if (!prefs.getBoolean("first_run", true)) {
			// Removing the key makes this branch run at most once, since later launches see the
			// default of true.
			prefs.edit().remove("first_run").commit();
			// installs that already ran before sample versioning count as version 1
			version = 1;
		}
		
		InputStream in = getResources().openRawResource(R.raw.sample_items);
		InputStreamReader reader = new InputStreamReader(in);
		
		Gson gson = new Gson();
		Type dataType = new TypeToken<List<SampleData>>(){}.getType();
		
		List<SampleData> datas = gson.fromJson(reader, dataType);
		try {
			reader.close();
		} catch (IOException ignored) {
			// the data has already been read
		}
		// Sets must be in ascending version order: with stored version 1 and sets 1, 2, 3, sets 2
		// and 3 are inserted and version becomes 3, but a set listed after a higher one is
		// skipped.
		for (SampleData data : datas) {
			if (data.version > version) {
				version = data.version;
				for (String content : data.data) {
					Note n = new Note();
					n.setContent(content);
					// Marks seeded notes so they can be told apart from user-created ones.
					n.setServerId("sample_data");
					n.save(MainActivity.this);
				}
			}
		}
		
		// Saving the highest version seen keeps the same sets from being inserted on the next
		// launch.
		prefs.edit().putInt("sample_version", version).commit();
	}
	
	/**
	 * Gson fills these fields from the JSON keys "version" and "data".
	 */
	class SampleData {
		int version;
		List<String> data;
	}
}
