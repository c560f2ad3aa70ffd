/*
 * Reads the URL from the activity, takes its host and starts a LookupTask for it, or shows an
 * invalid URL error. The verified flag set here is read by ServerUrlWatcher to choose how soon the
 * next check runs.
 */
package org.dmfs.carddav.authenticator;

import java.net.URI;

import org.dmfs.android.autodiscovery.LookupTask;
import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.log.Log2;

/**
 * Checks the server URL and starts looking up the server's host.
 * 
 */

final class HostLookupRunnable implements Runnable
{
	final AuthenticatorActivity activity;


	HostLookupRunnable(AuthenticatorActivity myActivity)
	{
		activity = myActivity;
	}


	@Override
	public final void run()
	{
		final String host;
		final String url = activity.getUrl();

		if (url != null)
		{
			if (url.length() > 0)
			{
				URI uri = null;
				try
				{
					// URI.create throws IllegalArgumentException on malformed input, which leaves
					// uri null.
					uri = URI.create(url);
				}
				catch (IllegalArgumentException e)
				{
					// not a valid URI, treated as an invalid URL below
				}

				// A parsable URI can still have no host, for example a relative path, and that
				// also counts as invalid.
				host = uri == null ? null : uri.getHost();
				if (host != null)
				{
					activity.verified = false;
					activity.clearError();
					Log2.debug("org.dmfs.carddav.authenticator.AuthenticatorActivity", "looking up host: " + host);
					new LookupTask(activity).execute(host);
				}
				else
				{
					activity.showError(activity.getString(ResourceIds.invalid_url));
					activity.verified = true;
				}
			}
			else
			{
				// An empty field clears the error without a lookup and leaves verified unchanged.
				activity.clearError();
			}
		}
		else
		{
			activity.showError(activity.getString(ResourceIds.invalid_url));
			activity.verified = true;
		}
	}

}
