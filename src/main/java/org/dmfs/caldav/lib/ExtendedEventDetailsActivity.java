/*
 * Shows the attachments of one event by placing an EventAttachmentsFragment in the container on
 * first creation. The event id is the numeric last path segment of the intent's data URI. It also
 * logs the keys of the intent extras and the customAppUri parameter.
 */
package org.dmfs.caldav.lib;

import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;

import org.dmfs.android.retentionmagic.FragmentActivity;

public class ExtendedEventDetailsActivity extends FragmentActivity {

	/**
	 * Filled from the "customAppUri" parameter; here it is only logged.
	 */
	@org.dmfs.android.retentionmagic.annotations.Parameter(key = "customAppUri")
	private String mCustomAppUri;


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Layouts.extendedEventDetails);

		Intent intent = getIntent();

		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			org.dmfs.log.Log2.info("", extras.keySet().toString());
		}


		org.dmfs.log.Log2.info("", "" + mCustomAppUri + " " + intent.getData().toString() + "   " + ContentUris.parseId(intent.getData()));

		// After recreation the fragment manager restores the existing fragment, so a new one is
		// added only without saved state.
		if (savedInstanceState == null) {
			// Did not get a saved state; instantiate a new fragment object
			android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
			ft.replace(ViewIds.fragmentContainer, EventAttachmentsFragment.newInstance(ContentUris.parseId(intent.getData())));
			ft.commit();
		}
	}
}
