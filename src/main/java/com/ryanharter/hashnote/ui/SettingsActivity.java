/*
 * Settings screen whose preference fragment handles three things: unlocking ad removal through
 * in-app billing, turning note sync on and off with a chosen Google account, and exporting or
 * importing notes as text. The activity only hosts the fragment and forwards every activity result
 * to it. The fragment routes the account-picker result itself and hands all other results to the
 * billing helper. The fragment's state lives in default SharedPreferences under "ads_disabled",
 * "sync_enabled" and "selected_account_preference". The ads checkbox stays disabled until billing
 * setup and the inventory query have both succeeded.
 */
package com.ryanharter.hashnote.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.github.rharter.inappbillingutils.IabHelper;
import com.github.rharter.inappbillingutils.IabResult;
import com.github.rharter.inappbillingutils.Inventory;
import com.github.rharter.inappbillingutils.Purchase;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;
import com.google.android.gms.common.AccountPicker;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.ryanharter.hashnote.GCMIntentService;
import com.ryanharter.hashnote.Log;
import com.ryanharter.hashnote.R;
import com.ryanharter.hashnote.provider.NoteContract;
import com.ryanharter.hashnote.util.ExportUtils;
import com.ryanharter.hashnote.util.SyncUtils;

/**
 * Hosts a single SettingsFragment as the whole content view, with the action bar's up arrow
 * closing the screen.
 */
public class SettingsActivity extends PreferenceActivity {
	/**
	 * Kept so onActivityResult can reach the fragment. The billing purchase flow is launched with
	 * the activity, so its result arrives here rather than at the fragment.
	 */
	private SettingsFragment mFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
		}
		
		mFragment = new SettingsFragment();
		
		getFragmentManager().beginTransaction()
		.replace(android.R.id.content, mFragment)
		.commit();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarding lets the fragment's IabHelper see purchase results. Without it, completed
		// purchases would never be processed.
		if (mFragment != null) {
			mFragment.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(resultCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public static class SettingsFragment extends PreferenceFragment {
		/**
		 * Restricts the account picker to Google accounts.
		 */
		private static final String[] ACCOUNT_TYPE = new String[] { "com.google" };

		/**
		 * Request codes separate the two kinds of result. CHOOSE_ACCOUNT is handled directly,
		 * while PURCHASE_ADS falls through to the default branch for IabHelper.
		 */
		private static final int CHOOSE_ACCOUNT = 1;
		private static final int PURCHASE_ADS = 2;
		
		private IabHelper mIabHelper;
		private SharedPreferences mPreferences;
		private GoogleAccountManager mAccountManager;
		
		private CheckBoxPreference mEnableSyncPreference;
		private CheckBoxPreference mDisableAdsPreference;
		
		/**
		 * True once the user owns ad removal. It is seeded from "disable_ads_purchased" and set by
		 * a successful inventory query or purchase, and it decides whether setAdsDisabled applies
		 * the choice or starts a purchase.
		 */
		private boolean mDisableAdsPurchased;

		/**
		 * Runs after billing setup succeeds. Owning either the "sync" or the "disable_ads" item
		 * unlocks ad removal, and finding one forces ads off.
		 */
		private IabHelper.QueryInventoryFinishedListener mInventoryReceivedListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				// On failure the ads preference stays disabled, still showing the
				// updating-purchases summary.
				if (result.isFailure()) {
					// TODO: Error handling
				} else {
					Purchase syncPurchase = inv.getPurchase("sync");
					Purchase adPurchase = inv.getPurchase("disable_ads");
					if (syncPurchase != null || adPurchase != null) {
						mDisableAdsPurchased = true;
						setAdsDisabled(true);
					}
					
					// enable ads preference now that the billing setup is complete
					mDisableAdsPreference.setEnabled(true);
					mDisableAdsPreference.setSummary(R.string.pref_summary_disable_ads);
				}
			} 
		};
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			mAccountManager = new GoogleAccountManager(getActivity());
			
			mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			mDisableAdsPurchased = mPreferences.getBoolean("disable_ads_purchased", false);
			
			mIabHelper = new IabHelper(getActivity(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
			// Setup runs asynchronously, and the inventory query is chained only when setup
			// succeeds.
			mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {
						mIabHelper.queryInventoryAsync(mInventoryReceivedListener);
					} else {
						// TODO: Error handling
					}
				}
			});
						
			addPreferencesFromResource(R.xml.preferences);
			
			mDisableAdsPreference = (CheckBoxPreference)findPreference("ads_disabled");
			mDisableAdsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					toggleAdsDisabled();
					return true;
				}
			});
			// Kept unclickable until the inventory listener re-enables it, so no purchase flow can
			// start before billing is ready.
			mDisableAdsPreference.setEnabled(false);
			mDisableAdsPreference.setSummary(R.string.updating_purchases);
			
			mEnableSyncPreference = (CheckBoxPreference)findPreference("sync_enabled");
			mEnableSyncPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					toggleSyncEnabled();
					return true;
				}
			});
			
			// For an account that is already set up, the summary shows which account is being
			// used.
			if (isSyncEnabled()) {
				mEnableSyncPreference.setSummary(getString(R.string.sync_using,
						SyncUtils.getSelectedSyncAccountName(getActivity())));
			}
			
			Preference exportPreference = findPreference("pref_export");
			exportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The export string is built off the UI thread, then offered to any app that
					// accepts plain text through a chooser.
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							return ExportUtils.getExportString(getActivity());
						}
						
						protected void onPostExecute(String result) {
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, result);
							startActivity(Intent.createChooser(i, getString(R.string.export)));
						}
					}.execute();
					
					return true;
				}
			});
			
			Preference importPreference = findPreference("pref_import");
			importPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {

					// set up edittext for pasting into
					final EditText input = new EditText(getActivity());
					input.setHint(R.string.import_hint);

					// show paste dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setView(input);

					builder.setPositiveButton(R.string._import, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String importString = input.getText().toString();
							// Blank input closes the dialog without importing anything.
							if (!TextUtils.isEmpty(importString)) {
								new AsyncTask<String, Void, Integer>() {
									@Override
									protected Integer doInBackground(String... params) {
										// Defaults to zero so an empty parameter still yields a
										// count, though onPostExecute ignores the value and always
										// shows the success toast.
										Integer count = 0;
										String importString = params[0];
										if (!TextUtils.isEmpty(importString)) {
											count = ExportUtils.importNotes(getActivity(), importString);
										}

										return count;
									}

									@Override
									protected void onPostExecute(Integer integer) {
										Toast.makeText(getActivity(), R.string.import_success, Toast.LENGTH_SHORT).show();
									}
								}.execute(importString);
							}
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					builder.create().show();

					return true;
				}
			});
		}

		/**
		 * Applies the user's ad choice, or starts a purchase if ad removal is not owned. For
		 * example, if the user checks the box while not owning it, the box is reverted to
		 * unchecked and the purchase flow opens. A successful purchase then sets the flag and
		 * calls this method again, which checks the box.
		 */
		private void setAdsDisabled(boolean disabled) {
			if (mDisableAdsPurchased) {
				mDisableAdsPreference.setChecked(disabled);
				mPreferences.edit().putBoolean("ads_disabled", disabled).commit();
			} else {
				// disabling ads has not been purchased yet so launch a disable ads purchase
				mDisableAdsPreference.setChecked(false);
				mPreferences.edit().putBoolean("ads_disabled", false).commit();
				
				try {
					// Uses request code PURCHASE_ADS, and the result comes back through
					// onActivityResult's default branch.
					mIabHelper.launchPurchaseFlow(getActivity(), "disable_ads", "inapp", PURCHASE_ADS,
						new IabHelper.OnIabPurchaseFinishedListener() {
							@Override
							public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
								if (result.isFailure()) {
									// TODO: Error handling
								} else {
									// Track the purchase
	            					Transaction trans = new Transaction.Builder(purchase.getOrderId(), 1990000 /*1.99*/ )
	            						.setAffiliation("In-App Store")
	            						.build();
	            					
	            					// Records one unit of the purchased SKU with the same price as
	            					// the transaction total.
	            					trans.addItem(new Transaction.Item.Builder(purchase.getSku(), "Disable Ads", 1990000, 1).build());
	            					
	            					EasyTracker.getTracker().sendTransaction(trans);
	            					
									// The flag is set before the recursive call, so the second
									// call takes the applying branch and does not launch another
									// purchase.
									if (purchase.getSku().equals("disable_ads") || purchase.getSku().equals("sync")) {
										mDisableAdsPurchased = true;
										setAdsDisabled(true);
									}
								}
							}
						}, "");
				} catch (IllegalStateException e) {
					Log.e("The following exception was caught and handled.", e);
				}
			}
		}

		// as with sync, the checkbox has already persisted its new state, which is passed through
		private void toggleAdsDisabled() {
			setAdsDisabled(isAdsDisabled());
		}
		
		private boolean isAdsDisabled() {
			return mPreferences.getBoolean("ads_disabled", false);
		}

		/**
		 * Saves the sync flag and syncs the checkbox to match. With an account already chosen,
		 * enabling turns on syncing and auto-sync for it, registers for push messages and requests
		 * an immediate sync.
		 */
		private void setSyncEnabled(boolean enabled) {
			mPreferences.edit().putBoolean("sync_enabled", enabled).commit();
			mEnableSyncPreference.setChecked(enabled);
			
			if (enabled) {
				// With no account chosen, the picker opens instead. Its result stores the account
				// and calls this method again with true, which then takes the else branch.
				if (TextUtils.isEmpty(SyncUtils.getSelectedSyncAccountName(getActivity()))) {
					Intent i = AccountPicker.newChooseAccountIntent(
							SyncUtils.getSelectedSyncAccount(getActivity()), 
							null, 
							ACCOUNT_TYPE, 
							false, 
							null, 
							null,
							null,
							null);

	
					startActivityForResult(i, CHOOSE_ACCOUNT);
				} else {
					mEnableSyncPreference.setSummary(getString(R.string.sync_using, SyncUtils.getSelectedSyncAccountName(getActivity())));
					ContentResolver.setIsSyncable(SyncUtils.getSelectedSyncAccount(getActivity()), 
					                 NoteContract.CONTENT_AUTHORITY,  1);
					ContentResolver.setSyncAutomatically(SyncUtils.getSelectedSyncAccount(getActivity()), 
							NoteContract.CONTENT_AUTHORITY, true);
					
					
					GCMIntentService.registerIfNeeded(getActivity().getApplication());
					
					SyncUtils.requestSync(getActivity());
				}
			} else {
				// Turning sync off also forgets the account, so the next enable shows the picker
				// again.
				mPreferences.edit().remove("selected_account_preference").commit();
				mEnableSyncPreference.setSummary(R.string.pref_summary_sync);
			}
		}
		
		// the checkbox has already persisted its new state when the click listener runs
		private void toggleSyncEnabled() {
			setSyncEnabled(isSyncEnabled());
		}
		
		private boolean isSyncEnabled() {
			return mPreferences.getBoolean("sync_enabled", false);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch (requestCode) {
				case CHOOSE_ACCOUNT:
					if (data != null) {
						// A cancelled picker returns null data and skips straight to the
						// empty-account check below.
						String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);

						// disable automatic syncing for the previously selected account
						Account oldAccount = SyncUtils.getSelectedSyncAccount(getActivity());
						// Auto-sync is switched off for the old account before the new one is
						// stored, so at most one account keeps syncing automatically.
						if (oldAccount != null) {
							ContentResolver.setSyncAutomatically(oldAccount, 
									NoteContract.CONTENT_AUTHORITY, 
									false);
						}
						if (!TextUtils.isEmpty(accountName)) {
							mPreferences.edit().putString("selected_account_preference", accountName).commit();
							setSyncEnabled(true);
						}
					}
					// With no account chosen, sync goes back off.
					if (TextUtils.isEmpty(SyncUtils.getSelectedSyncAccountName(getActivity()))) {
						setSyncEnabled(false);
					}
					break;
				default:
					// Purchase results go to IabHelper, and only results it does not claim reach
					// the default handling.
					if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
						super.onActivityResult(requestCode, resultCode, data);
					}
			}
		}
	}
}
