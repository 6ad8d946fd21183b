package com.ryanharter.hashnote.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.ryanharter.hashnote.provider.NoteContract;

/**
 * Runs a {@link CloudSyncer} pass for each sync the framework asks for. Local note changes request
 * a sync through the {@link SyncObserver}, which is paused while a pass writes its own changes.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

	private final SyncObserver mObserver;

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);

		mObserver = new SyncObserver(context);
		context.getContentResolver().registerContentObserver(NoteContract.Notes.CONTENT_URI,
				true, mObserver);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		mObserver.setIsPaused(true);
		try {
			new CloudSyncer(getContext(), provider, account, authority, extras, syncResult)
					.performSync();
		} finally {
			mObserver.setIsPaused(false);
		}
	}
}
