/*
 * Checks the URL currently entered in the web calendar activity. When the URL has a host, it
 * clears any error and starts an asynchronous LookupTask for that host; when it is null or has no
 * host, it shows an invalid-URL error and sets hasUrlError.
 */
package org.dmfs.caldav.authenticator;

import android.net.Uri;

import org.dmfs.android.autodiscovery.LookupTask;
import org.dmfs.caldav.lib.R;
import org.dmfs.log.Log2;

final class HostLookupRunnable
		implements Runnable
{

	private static final String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";

	final WebCalAuthenticatorActivity activity;


	HostLookupRunnable(WebCalAuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void run()
	{

		String url = this.activity.getUrl();

		if (url != null)
		{
			// An empty URL is not an error: the shown message is cleared, but hasUrlError keeps
			// its previous value.
			if (url.length() > 0)
			{
				// A string that parses without a host, such as one with no scheme, is treated as
				// invalid.
				String host = Uri.parse(url).getHost();
				if (host != null)
				{
					this.activity.hasUrlError = false;
					this.activity.clearError();

					Log2.debug(TAG, "looking up host: " + host);
					new LookupTask(this.activity).execute(new String[] { host });
				}
				else
				{
					this.activity.showError(this.activity.getString(R.string.invalid_url));
					this.activity.hasUrlError = true;
				}
			}
			else
			{
				this.activity.clearError();
			}
		}
		else
		{
			this.activity.showError(this.activity.getString(R.string.invalid_url));
			this.activity.hasUrlError = true;
		}
	}

}
