package com.ryanharter.hashnote.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.ryanharter.hashnote.Log;
import com.ryanharter.hashnote.backend.HashnoteBackendAsync;
import com.ryanharter.hashnote.model.Note;
import com.ryanharter.hashnote.provider.NoteContract;
import com.ryanharter.hashnote.util.SyncUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one sync pass for one account between the local note provider and the backend, adding what
 * it does to the given SyncResult stats.
 */
public class CloudSyncer {

	/**
	 * The column order here must match the COLUMN_INDEX_* constants below.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id",
		"note_content",
		"note_updated_at",
		"note_server_id",
		"note_deleted",
		"note_sync_id",
		"note_created_at",
	};
	

	/**
	 * Cursor column positions; each must match its entry's place in PROJECTION.
	 */
	private static final int COLUMN_INDEX_ID = 0;
	private static final int COLUMN_INDEX_CONTENT = 1;
	private static final int COLUMN_INDEX_UPDATED_AT = 2;
	private static final int COLUMN_INDEX_SERVER_ID = 3;
	private static final int COLUMN_INDEX_DELETED = 4;
	private static final int COLUMN_INDEX_SYNC_ID = 5;

	private Context mContext;
	private ContentProviderClient mProvider;
	private Account mAccount;
	private String mAuthority;
	
	private Bundle mSyncBundle;
	private final SyncResult mSyncResult;
	private final HashnoteBackendAsync mBackend;
	private long mLargestChangeId;
	private GoogleAccountCredential mCredential;

	
	public CloudSyncer(Context context, ContentProviderClient provider,
			Account account, String authority, Bundle syncBundle,
			SyncResult syncResult) {
		
		this.mContext = context;
		this.mProvider = provider;
		this.mAccount = account;
		this.mAuthority = authority;
		this.mSyncBundle = syncBundle;
		this.mSyncResult = syncResult;
		
		this.mBackend = new HashnoteBackendAsync(mContext);
		
		this.mCredential = GoogleAccountCredential.usingAudience(mContext,
				"server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
		// The credential is bound to the account's name, so backend calls run as that account.
		mCredential.setSelectedAccountName(mAccount.name);
		
		this.mBackend.setCredential(this.mCredential);
		
		// Read once per instance. It is -1 when nothing has been stored for this account yet.
		this.mLargestChangeId = this.getLargestChangeId();
	}

	/**
	 * Perform the sync.
	 */
	public void performSync() {
		
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		final Account selectedAccount = SyncUtils.getSelectedSyncAccount(mContext);
		
		// Returns before any query, so the stats stay untouched when there is no selected account
		// or sync is turned off.
		if(selectedAccount == null || !prefs.getBoolean("sync_enabled", false)) {
			// Don't sync if we don't have permission.
			return;
		}
		
		// get all the server side notes that have been changed since the last change id
		Map<String, Note> remoteChangedNotes = this.getChangedNotes(this.mLargestChangeId);
		
		// 1)
		// loop over all local notes
		// if the server-side note has not changed, attempt to update it on the server
		// if it has been changed locally and on the server, sync the content
		// if it has been marked for deletion, delete the note on the server and locally
		// finally, ignore all local notes that don't have a server id yet

		Uri allNotes = NoteContract.Notes.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.build();
		
		Cursor c = null;
		try {
			// Only notes that already have a server id are merged here. Notes with a NULL server
			// id are uploaded later in insertNewLocalNotes.
			c = this.mProvider.query(allNotes, PROJECTION, "note_server_id > 0", null, null);
			
			// The loop body never runs for an empty cursor, because moveToFirst returns false.
			for(boolean hasNext = c.moveToFirst(); hasNext; hasNext = c.moveToNext()) {
				
				String serverId = c.getString(COLUMN_INDEX_SERVER_ID);
				Uri localNoteUri = NoteContract.Notes.buildServerNoteUri(serverId).buildUpon()
						.appendQueryParameter("caller_is_syncadapter", "true")
						.build();
				
				// check if this note is in the remote changes hash
				if(remoteChangedNotes.containsKey(serverId)) { // exists in remote note map
					
					// get the remote note
					Note remoteNote = remoteChangedNotes.get(serverId);
					
					if(remoteNote != null) {
						this.mergeNotes(localNoteUri, c, remoteNote);
						
					} else {
						// this is the one case where remote note == null, we've found an item that has been deleted.
						this.mSyncResult.stats.numDeletes += this.mProvider.delete(localNoteUri, null, null);
					}

					// remove the note from our list so we don't insert it
					remoteChangedNotes.remove(serverId);
					
				} else { // the note is not in the list of changed notes from whence we came
					try {
						// A note not in the changed map is fetched on its own. A 404 deletes it
						// locally; any other response error is only logged and leaves the note as
						// it is.
						Note remoteNote = this.mBackend.get(serverId);
						this.mergeNotes(localNoteUri, c, remoteNote);
						
					} catch (GoogleJsonResponseException e) {
						
						// a 404 means we have a server id for a note that no longer exists on the server
						if(e.getStatusCode() == 404) {
							Log.w("  >> Got local note with server id that doesn't exist on the server, deleting locally.");
							this.mSyncResult.stats.numDeletes += this.mProvider.delete(localNoteUri, null, null);
							
						} else {
							// we have a server error, do nothing
							Log.e("  >> Failed to get remote note for id: " + serverId, e);
						}
					}
				}
				
				// Passing false keeps the framework from scheduling another network sync for this
				// change. Registered observers are still notified.
				mContext.getContentResolver().notifyChange(localNoteUri, null, false);
				
			}


			// the left over changes on the server can now be inserted locally
			this.insertNewRemoteNotes(remoteChangedNotes.values());
			// Only reached if the loop and the inserts threw no IOException or RemoteException.
			// The stored value is the newest remote updatedAt in ms plus one: a newest note at
			// 1000 ms stores 1001.
			this.storeLargestChangeId(this.mLargestChangeId + 1);
			
		} catch (IOException e) {
			// IO error, update the stats and bail
			Log.e("IOException while syncing notes.", e);
			// Counting the IOException in the stats tells the sync framework the pass hit an I/O
			// error. RemoteException is not counted.
			this.mSyncResult.stats.numIoExceptions += 1;
			
			// Returning here skips storing the change id and uploading new local notes.
			return;
			
		} catch (RemoteException e) {
			// the local query or insert failed, bail
			Log.e("RemoteException while syncing notes.", e);
			
			return;
		} finally {
			if (c != null) c.close();
		}


		// 2)
		// all the remote changed notes have been inserted
		// insert all of the new local notes that don't have a server id
		this.insertNewLocalNotes();
	}
	

	/**
	 * Last write wins by updated_at timestamp. Equal timestamps change nothing. localNote must be
	 * positioned on the row for localNoteUri, and remoteNote must not be null.
	 */
	public void mergeNotes(Uri localNoteUri, Cursor localNote, Note remoteNote) {
		// merge the notes together
		long localNoteModificationDate = localNote.getLong(COLUMN_INDEX_UPDATED_AT);
		
		if(localNoteModificationDate > remoteNote.getUpdatedAt().getTime()) {
			// the local note has changed more recently, attempt the update on the server
			try {
				// The local deletion flag only reaches the server when the local copy is the newer
				// one.
				if(localNote.getShort(COLUMN_INDEX_DELETED) != 0) {
					this.mBackend.delete(remoteNote);
					this.mSyncResult.stats.numDeletes += mProvider.delete(localNoteUri, null, null);
					
				} else {
					remoteNote.setContent(localNote.getString(COLUMN_INDEX_CONTENT));
					remoteNote.setUpdatedAt(new Date(localNoteModificationDate));
					remoteNote = this.mBackend.update(remoteNote);
					
					// Put the local row id on the returned note before writing its values back to
					// this row.
					remoteNote.setId(localNote.getLong(COLUMN_INDEX_ID));
					this.mSyncResult.stats.numUpdates += mProvider.update(localNoteUri, remoteNote.toContentValues(), null, null);
				}
				
			} catch (IOException e) {
				// Errors are only logged, so the caller's loop goes on to the next note.
				Log.e("IOException in sync.", e);
			} catch (RemoteException e) {
				Log.e("Failed to update sync id.", e);
			}
			
		} else if (localNoteModificationDate < remoteNote.getUpdatedAt().getTime()) {
			// the local note is older than the remote note, accept the remote changes
			try {
				this.mSyncResult.stats.numUpdates += mProvider.update(localNoteUri, remoteNote.toContentValues(), null, null);
			} catch (RemoteException e) {
				Log.e("Failed to update local note.", e);
			}
		}
	}
	
	
	/**
	 * Queries the local database and uploads any new notes to the server.
	 * 
	 * Note: these are NOT added to the update map.
	 */
	private void insertNewLocalNotes() {
		
		Uri allNotes = NoteContract.Notes.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.build();
		
		try {
			// Picks up notes never uploaded. This is the complement of the "> 0" filter used in
			// performSync.
			Cursor c = this.mProvider.query(allNotes, PROJECTION, "note_server_id IS NULL", null, null);
			
			if(c.moveToFirst()) {
				
				do {
					
					Uri noteUri = NoteContract.Notes.buildNoteUri(c.getLong(COLUMN_INDEX_ID));
					
					// Notes deleted before they were ever uploaded are only removed locally and
					// never sent.
					if(c.getShort(COLUMN_INDEX_DELETED) != 0) { // the note has been deleted locally
						this.mSyncResult.stats.numDeletes += this.mProvider.delete(noteUri, null, null);
						continue;
					}
					
					Note localNote = Note.createNoteFromCursor(c);
					
					try {
						
						localNote = this.mBackend.insert(localNote);
						
						// copy over the id
						localNote.setId(c.getLong(COLUMN_INDEX_ID));
						
						// update the local provider with the new sync id
						this.mSyncResult.stats.numUpdates += this.mProvider.update(noteUri, localNote.toContentValues(), null, null);
						
					} catch (IOException e) {
						Log.e("IOException while inserting new local notes.", e);
						// In a do-while, continue still evaluates c.moveToNext(), so the cursor
						// advances to the next row.
						continue;
					}

				} while (c.moveToNext());
				
			}
			c.close();
			
		} catch (RemoteException e) {
			Log.e("Failed to insert new local notes.", e);
		}
	}

	/**
	 * Inserts the specified notes.
	 */
	private void insertNewRemoteNotes(Collection<Note> remoteChangedNotes) {
		
		Uri allNotes = NoteContract.Notes.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.build();
		
		for(Note remoteNote : remoteChangedNotes) {
			// Null entries and notes without content are skipped, so nothing empty is inserted
			// locally.
			if(remoteNote != null && remoteNote.getContent() != null) {
				try {
					this.mProvider.insert(allNotes, remoteNote.toContentValues());
					this.mSyncResult.stats.numInserts += 1;
					
				} catch (RemoteException e) {
					Log.e("Failed to insert new remote notes.", e);
				}
			}
		}
	}

	/**
	 * Loads all changed notes from the server.  Returns a map keyed on the note's server id.
	 */
	public Map<String, Note> getChangedNotes(long largestChange) {

		// The largestChange argument is not used. Every note from the backend list is returned.
		Map<String, Note> changedNotes = new HashMap<String, Note>();
		
		// TODO handle the change id properly.

		try {
			List<Note> l = this.mBackend.list();

			// Tracks the newest updatedAt in ms. mLargestChangeId is only ever raised, never
			// lowered.
			long largestId = -1L;
			
			for(Note n : l) {
				// If two notes share a server id, the later one in the list replaces the earlier
				// one.
				changedNotes.put(n.getServerId(), n);
				long updatedAt = n.getUpdatedAt().getTime();
				if(updatedAt > largestId) {
					largestId = updatedAt;
				}
			}
			
			if(largestId > this.mLargestChangeId) {
				this.mLargestChangeId = largestId;
			}

		} catch (IOException e) {
			// On failure an empty map is returned, so performSync fetches every local note one by
			// one.
			Log.e("Failed to get changed notes.", e);
		}

		return changedNotes;
	}

	/**
	 * Returns the largest change id synced for this account.
	 */
	private long getLargestChangeId() {
		SharedPreferences pref = mBackend.getSharedPreferences();
		
		// The key is per account name, so each account keeps its own value.
		return pref.getLong("largest_change_" + mAccount.name, -1);
	}
	
	
	/**
	 * Updates the largest change id for the current Google account.
	 */
	private void storeLargestChangeId(long id) {
		SharedPreferences.Editor pref = mBackend.getSharedPreferences().edit();

		pref.putLong("largest_change_" + this.mAccount.name, id);
		// commit writes synchronously before returning.
		pref.commit();
		
		this.mLargestChangeId = id;
	}

	/**
	 * Returns the MD5 of the UTF-8 bytes of s as 32 lowercase hex characters.
	 */
	public static String md5(String s) {
		// generate MD5 hash of supplied string
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			byte[] b = digest.digest(s.getBytes("UTF-8"));

			StringBuilder sb = new StringBuilder(b.length * 2);
			for (int i = 0; i < b.length; i++) {
				// Pads single-digit bytes: 0x0a becomes "0a", keeping two characters per byte.
				if ((b[i] & 0xff) < 0x10) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(b[i] & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide MD5 and UTF-8, so these are rethrown
			// unchecked.
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Really?!? No UTF-8 support?", e);
		}

	}
}
