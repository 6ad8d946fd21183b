package com.ryanharter.hashnote.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.provider.NoteContract;
import com.ryanharter.hashnote.util.AnalyticsUtils;

/**
 * An activity representing a single Note edit screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link EditNoteFragment}.
 */
public class EditNoteActivity extends Activity implements EditNoteFragment.Callbacks {
	
	/**
	 * The intent extra holding the ID of the note to edit.
	 */
	public static final String EXTRA_ITEM = "item_id";
	
	private long mNoteId;
	private String mInitialContent;
	private Uri mNoteUri;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_note);
		
		ActionBar bar = getActionBar();
		if(bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
		
		// A share with a type other than text/plain opens with no initial content and a note id of
		// 0.
		if(Intent.ACTION_SEND.equals(getIntent().getAction())) {// share intent
			if("text/plain".equals(getIntent().getType())) {
				this.mInitialContent = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			}
		} else {
			// When EXTRA_ITEM is absent, the intent must carry a data URI, because equals is
			// called on it.
			this.mNoteUri = getIntent().getData();
			
			// Read as an int, so an extra stored as a long yields the default -1.
			this.mNoteId = getIntent().getIntExtra(EXTRA_ITEM, -1);
			if (this.mNoteId == -1 && !this.mNoteUri.equals(NoteContract.Notes.CONTENT_URI)) {
				this.mNoteId = NoteContract.Notes.getNoteId(this.mNoteUri);
			}

			// if a note id wasn't defined, this could be a saved search into the all notes window
			if(this.mNoteId <= 0) {
				this.mInitialContent = getIntent().getStringExtra("filter");
			}
		}

		// On recreation the fragment manager restores the existing fragment, so a new one is only
		// added on first creation.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			EditNoteFragment f = EditNoteFragment
					.newInstance(this.mNoteId, this.mInitialContent);
			getFragmentManager().beginTransaction().add(R.id.fragment_container, f, "edit_note").commit();
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Start and stop are checked the same way so they stay paired.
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		
		switch(item.getItemId()) {
			case android.R.id.home: {
				this.finish();
				ret = true;
				break;
			}
			
			default: {
				ret = super.onOptionsItemSelected(item);

				break;
			}
			
		}

		return ret;
	}

	@Override
	public void onFinishedEditing(long noteId) {
		// The activity closes once the fragment reports that editing is done.
		this.finish();
	}
}
