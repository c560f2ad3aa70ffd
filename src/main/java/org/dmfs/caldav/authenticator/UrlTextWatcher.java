/*
 * Watches the URL field. After each edit it sets the SSL checkbox and the visibility of the client
 * certificate controls from the URL scheme. It then reschedules a delayed hostLookupRunnable on
 * the activity's handler. The handler itself is the token for that post, so each edit removes the
 * previous pending lookup before queuing a new one. Only afterTextChanged does any work.
 */
package org.dmfs.caldav.authenticator;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;

import org.dmfs.caldav.lib.ViewIds;

final class UrlTextWatcher implements TextWatcher
{
	final WebCalAuthenticatorActivity activity;


	UrlTextWatcher(WebCalAuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void afterTextChanged(Editable s)
	{
		boolean originalUrl = ((CheckBox) this.activity.findViewById(ViewIds.original_url)).isChecked();
		String urlText = this.activity.urlField.getText().toString();
		// https: and webcals: count as secure. The certificate button, label and hint show only
		// when skipSslOptions is false and the original-URL box is checked.
		if (urlText.startsWith("https:") || urlText.startsWith("webcals:"))
		{
			this.activity.sslCheckBox.setChecked(true);
			this.activity.certAliasButton.setVisibility(WebCalAuthenticatorActivity.skipSslOptions || !originalUrl ? View.GONE : View.VISIBLE);
			this.activity.findViewById(ViewIds.client_cert_label).setVisibility(
				WebCalAuthenticatorActivity.skipSslOptions || !originalUrl ? View.GONE : View.VISIBLE);
			this.activity.findViewById(ViewIds.client_cert_hint).setVisibility(
				WebCalAuthenticatorActivity.skipSslOptions || !originalUrl ? View.GONE : View.VISIBLE);
		}
		else if (urlText.startsWith("http:") || urlText.startsWith("webcal:"))
		{
			this.activity.sslCheckBox.setChecked(false);
			this.activity.certAliasButton.setVisibility(View.GONE);
			this.activity.findViewById(ViewIds.client_cert_label).setVisibility(View.GONE);
			this.activity.findViewById(ViewIds.client_cert_hint).setVisibility(View.GONE);
		}

		// restart the delayed url check
		this.activity.handler.removeCallbacksAndMessages(this.activity.handler);
		// The delay is 100 ms while hasUrlError is set and 1500 ms otherwise. For example, an edit
		// at uptime 10000 schedules the lookup at 11500.
		this.activity.handler.postAtTime(this.activity.hostLookupRunnable, this.activity.handler, SystemClock.uptimeMillis()
			+ (this.activity.hasUrlError ? 100 : 1500));
	}


	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}


	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
