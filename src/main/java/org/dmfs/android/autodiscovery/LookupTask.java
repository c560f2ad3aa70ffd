package org.dmfs.android.autodiscovery;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves a host name in the background.
 */
public final class LookupTask extends AsyncTask<String, Void, HostLookup>
{
	/**
	 * Weak so a pending lookup does not keep the callback alive. Once it is collected, the result
	 * is dropped.
	 */
	private final WeakReference<LookupCallback> listenerRef;


	/**
	 * Creates a new {@link LookupTask}.
	 * 
	 * @param listener
	 *            The {@link LookupCallback} that gets notified with the result.
	 */
	public LookupTask(LookupCallback listener)
	{
		listenerRef = new WeakReference<LookupCallback>(listener);
	}


	private HostLookup lookup(String... params)
	{
		// Only the first parameter is resolved. An empty parameter list throws.
		String host = params[0];
		InetAddress addr;
		try
		{
			addr = InetAddress.getByName(host);
		}
		catch (UnknownHostException e)
		{
			// return no address found
			return new HostLookup(this, host, null);
		}
		return new HostLookup(this, host, addr);
	}


	@Override
	protected HostLookup doInBackground(String... params)
	{
		return lookup(params);
	}


	@Override
	protected void onPostExecute(HostLookup result)
	{
		// Runs on the UI thread after doInBackground.
		LookupCallback listener = listenerRef.get();
		if (listener != null)
		{
			listener.onHostResolved(result.host, result.address);
		}
	}
}
