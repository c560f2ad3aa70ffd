/*
 * Reads the activity's normalized URL and starts a LookupTask for its host. A null URL or one
 * without a parsable host shows the invalid URL error and sets started, which makes
 * CalDavUrlTextWatcher retry 100 ms after the next edit instead of 1500 ms; an empty URL only
 * hides the error.
 */
package org.dmfs.caldav.authenticator;

import java.net.URI;

import org.dmfs.android.autodiscovery.LookupTask;
import org.dmfs.caldav.lib.SyncConstants;
import org.dmfs.log.Log2;

/**
 * Runnable lookup that runs the host lookup task.
 */
final class CalDavHostLookupRunnable implements Runnable
{
	final AuthenticatorActivity activity;


	CalDavHostLookupRunnable(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void run()
	{
		String url = activity.getNormalizedUrl();

		if (url != null)
		{
			if (url.length() > 0)
			{
				String host;
				try
				{
					// URI.create throws on malformed text, and getHost is null for a URL such as
					// mailto:x that has no authority.
					host = URI.create(url).getHost();
				}
				catch (IllegalArgumentException e)
				{
					// not a valid URI, treated as an invalid URL below
					host = null;
				}
				if (host != null)
				{
					activity.started = false;
					activity.hideError();
					Log2.debug("org.dmfs.caldav.autheticator.AuthenticatorActivity", "looking up host: " + host);
					new LookupTask(activity).execute(host);
				}
				else
				{
					activity.showError(activity.getString(SyncConstants.invalidUrl));
					activity.started = true;
				}
			}
			else
			{
				activity.hideError();
			}
		}
		else
		{
			activity.showError(activity.getString(SyncConstants.invalidUrl));
			activity.started = true;
		}
	}
}
