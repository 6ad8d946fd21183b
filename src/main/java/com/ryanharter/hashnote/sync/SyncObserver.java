package com.ryanharter.hashnote.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ryanharter.hashnote.util.SyncUtils;

/**
 * An implementation of a <code>ContentObserver</code> that listens for changes
 * to the local data and requests a sync if they exist.
 * 
 */
public class SyncObserver extends ContentObserver {
	
	private Context mContext;
	private boolean mIsPaused;
	
	public SyncObserver(Context context) {
		// With no Handler, onChange runs on whatever thread delivers the notification.
		super(null);
		
		if(context == null) {
			throw new IllegalArgumentException("Must provide a context");
		}
		
		// Holding the application context keeps the observer from retaining an Activity.
		this.mContext = context.getApplicationContext();
	}
	
	/**
	 * Returns whether this observer is paused or is listening for changes.
	 * 
	 * @return true if paused
	 */
	public boolean isPaused() {
		return mIsPaused;
	}
	
	/**
	 * Pauses or resumes listening for new change events.
	 * 
	 * @param isPaused
	 * 			indicates true if the observer should ignore local changes
	 */
	public void setIsPaused(boolean isPaused) {
		this.mIsPaused = isPaused;
	}
	
	@Override
	public void onChange(boolean selfChange) {
		// The older callback is forwarded with a null uri.
		this.onChange(selfChange, null);
	}
	
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		// Changes are dropped, not queued, while paused.
		if(mIsPaused) {
			return;
		}
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.mContext);
		Account account = SyncUtils.getSelectedSyncAccount(this.mContext);

		// Uses the same gate as CloudSyncer.performSync, so no sync is requested when it would
		// return at once.
		if(account != null && prefs.getBoolean("sync_enabled", false)) {
			// request the sync
			ContentResolver.requestSync(account, "com.ryanharter.hashnote", new Bundle());
		}
		
	}
}
