/*
 * Shows the app's About screen and wires its links. onAttach requires the host activity to
 * implement Callbacks, onCreateView inflates the layout and binds the views, and onActivityCreated
 * reads the installed package's version and attaches click listeners. The version label, the logo
 * link, the feedback email and the acknowledgements dialog are handled here, while the licenses
 * click is passed to the host activity. onDetach swaps in no-op callbacks, and the Up button acts
 * like Back.
 */
package com.ryanharter.hashnote.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ryanharter.hashnote.Log;
import com.ryanharter.hashnote.R;

public class AboutFragment extends Fragment {
	
	/**
	 * Stays null if the package lookup fails, so both the version label and the feedback subject
	 * check for null before using versionName.
	 */
	private PackageInfo mPackageInfo;
	private TextView mVersion;
	private Button mContactUs;
	private Button mFaq;
	private ImageView mCompanyLogo;
	private TextView mOpenSourceLicenses;
	private TextView mAcknowledgements;
	private Callbacks mCallbacks;
	
	/**
	 * After onDetach, mCallbacks points to this no-op instance, so a licenses click that arrives
	 * late does nothing instead of calling a detached activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onOpenSourceLicensesClick() {}
	};
	
	public interface Callbacks {
		public void onOpenSourceLicensesClick();
	}
	
	public AboutFragment() {
		// currently no args
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_about, container, false);
		
		mVersion = (TextView)v.findViewById(R.id.version);
		mContactUs = (Button)v.findViewById(R.id.contact_us);
		mFaq = (Button)v.findViewById(R.id.faq);
		mCompanyLogo = (ImageView)v.findViewById(R.id.company_logo);
		mOpenSourceLicenses = (TextView)v.findViewById(R.id.licenses);
		mAcknowledgements = (TextView)v.findViewById(R.id.acknowledgements);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ActionBar actionbar = getActivity().getActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        
        // With flags 0 only basic package data is requested. On NameNotFoundException the error is
        // logged and mPackageInfo stays null, so the version label is hidden below.
        try {
			this.mPackageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Failed to get version name", e);
		}
        
        if(this.mPackageInfo != null) {
        	this.mVersion.setText(getString(R.string.about_version, this.mPackageInfo.versionName));
        } else {
        	this.mVersion.setVisibility(View.GONE);
        }
        
        this.mCompanyLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(getString(R.string.company_uri));
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});
        
        this.mContactUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the chooser to apps that handle email.
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.feedback_email)});
				
				String subject;
				// Adds the version name to the subject when it is known, and falls back to the
				// plain subject string when it is not.
				if(mPackageInfo != null) {
					subject = getString(R.string.feedback_subject_version, mPackageInfo.versionName);
				} else {
					subject = getString(R.string.feedback_subject);
				}
				i.putExtra(Intent.EXTRA_SUBJECT, subject);
				
				startActivity(Intent.createChooser(i, getString(R.string.contact_us_chooser)));
				
			}
		});
        
        this.mAcknowledgements.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog d = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.acknowledgements_title)
					.setMessage(R.string.acknowledgements_content)
					.create();
				
				d.show();
			}
		});
        
        // The FAQ button is always hidden and gets no click listener.
        this.mFaq.setVisibility(View.GONE);
        
        this.mOpenSourceLicenses.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallbacks.onOpenSourceLicensesClick();
			}
		});
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Checking here makes a host without Callbacks fail at attach time, not at the first
		// licenses click.
		if (!(activity instanceof Callbacks)) {
			throw new ClassCastException("Activity must implement fragment's callbacks.");
		}
		
		this.mCallbacks = (Callbacks)activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		this.mCallbacks = sDummyCallbacks;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		
		switch(item.getItemId()) {
			case android.R.id.home: {
				// Up goes through onBackPressed, so it pops the back stack just like the Back key
				// instead of starting a parent activity.
				getActivity().onBackPressed();
				ret = true;
				break;
			}
			
			default: {
				// Any other item falls through to the default Fragment handling.
				ret = super.onOptionsItemSelected(item);
			}
		}
		
		return ret;
	}
}
