/*
 * Reacts to edits of the URL field. An https prefix ticks the SSL box and shows the client
 * certificate controls unless SSL is unsupported; an http prefix unticks it and hides them. Every
 * edit then reschedules the activity's delayed connection task.
 */
package org.dmfs.caldav.authenticator;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import org.dmfs.caldav.lib.ViewIds;

/**
 * Watches the URL in the URL field.
 */
final class CalDavUrlTextWatcher implements TextWatcher
{
	final AuthenticatorActivity activity;


	CalDavUrlTextWatcher(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// not used.
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// not used.
	}


	@Override
	public void afterTextChanged(Editable s)
	{
		String enteredUrl = activity.urlField.getText().toString();
		// Other prefixes, including partial ones such as "htt", leave the checkbox and the
		// certificate controls as they are.
		if (enteredUrl.startsWith("https:"))
		{
			// the user entered an https URL, so enable SSL
			activity.useSslCheckBox.setChecked(true);
			activity.certButton.setVisibility(AuthenticatorActivity.sslUnsupported ? View.GONE : View.VISIBLE);
			activity.findViewById(ViewIds.clientCertHeader).setVisibility(AuthenticatorActivity.sslUnsupported ? View.GONE : View.VISIBLE);

			activity.findViewById(ViewIds.clientCertLayout).setVisibility(AuthenticatorActivity.sslUnsupported ? View.GONE : View.VISIBLE);
		}
		else if (enteredUrl.startsWith("http:"))
		{
			activity.useSslCheckBox.setChecked(false);
			activity.certButton.setVisibility(View.GONE);
			activity.findViewById(ViewIds.clientCertHeader).setVisibility(View.GONE);

			activity.findViewById(ViewIds.clientCertLayout).setVisibility(View.GONE);
		}

		// add delayed connection task to handler
		activity.handler.removeCallbacksAndMessages(activity.handler);
		// The handler itself is the token for both removal and posting, so the previously
		// scheduled task is dropped and only the last edit fires it. The delay is 100 ms once
		// started is set, 1500 ms otherwise; steady typing postpones the task until 1.5 s after
		// the last key.
		activity.handler.postAtTime(activity.delayedTask, activity.handler, SystemClock.uptimeMillis()
			+ (activity.started ? 100 : 1500));
	}
}
