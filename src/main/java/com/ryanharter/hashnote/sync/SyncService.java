package com.ryanharter.hashnote.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the framework the binder of the note {@link SyncAdapter}, created once per process: the
 * system creates this service anew for each sync, and each adapter pauses only its own
 * SyncObserver while it syncs.
 */
public class SyncService extends Service {

	private static SyncAdapter sSyncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		if (sSyncAdapter == null) {
			sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
