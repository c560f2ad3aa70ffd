/*
 * Reacts to edits of the server URL field. An https: or http: prefix sets the SSL checkbox and
 * shows or hides the SSL related views. Every edit also reschedules a single delayed check,
 * activity.delayedCheck, on the activity's handler.
 */
package org.dmfs.carddav.authenticator;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import org.dmfs.carddav.lib.ItemIds;

/**
 * Listens for changes to the server URL field.
 * 
 */

final class ServerUrlWatcher implements TextWatcher
{
	final AuthenticatorActivity activity;


	ServerUrlWatcher(AuthenticatorActivity myActivity)
	{
		activity = myActivity;
	}


	@Override
	public final void afterTextChanged(Editable newText)
	{
		final String checkString = activity.urlField.getText().toString();

		// On legacyApi the checkbox is still checked, but the cert alias button, SSL settings and
		// hint stay hidden. Any other prefix leaves the checkbox and views as they were.
		if (checkString.startsWith("https:"))
		{
			activity.sslCheckBox.setChecked(true);
			activity.certAliasButton.setVisibility(!AuthenticatorActivity.legacyApi ? View.VISIBLE : View.GONE);
			activity.findViewById(ItemIds.ssl_settings).setVisibility(!AuthenticatorActivity.legacyApi ? View.VISIBLE : View.GONE);
			activity.findViewById(ItemIds.ssl_hint).setVisibility( AuthenticatorActivity.legacyApi ? View.GONE : View.VISIBLE);
		}
		else if (checkString.startsWith("http:"))
		{
			activity.sslCheckBox.setChecked(false);
			activity.certAliasButton.setVisibility(View.GONE);
			activity.findViewById(ItemIds.ssl_settings).setVisibility(View.GONE);
			activity.findViewById(ItemIds.ssl_hint).setVisibility(View.GONE);
		}

		/*
		 * Remove pending checks and post a delayed one.
		 */

		activity.handler.removeCallbacksAndMessages(activity.handler);
		/*
		 * Use a short delay if the last check found an invalid URL.
		 */
		int delay = 1500;
		// Set when the last check found an invalid URL, so a correction is checked almost at once.
		if (activity.verified)
		{
			delay = 100;
		}
		// Posting with the handler as token lets removeCallbacksAndMessages above cancel only
		// these checks. Rapid typing therefore leaves just one check, run 1500 ms (or 100 ms)
		// after the last edit.
		activity.handler.postAtTime(activity.delayedCheck, activity.handler, SystemClock.uptimeMillis() + delay);
	}


	@Override
	public final void beforeTextChanged(CharSequence newText, int start, int before, int count)
	{
		// do nothing
	}


	@Override
	public final void onTextChanged(CharSequence newText, int start, int before, int count)
	{
		// do nothing
	}
}
