package org.dmfs.android.autodiscovery;

import android.os.AsyncTask;

import java.util.concurrent.TimeoutException;

final class DiscoveryTask extends AsyncTask<Void, Void, Void>
{
	final SetupActivity activity;
	private final Discovery discovery;


	/**
	 * Create a new {@link DiscoveryTask} that runs the actual discovery process.
	 * 
	 * @param activity
	 *            The hosting activity.
	 * @param discovery
	 *            The {@link Discovery} that holds the result.
	 */
	DiscoveryTask(SetupActivity activity, Discovery discovery)
	{
		this.activity = activity;
		this.discovery = discovery;
	}


	private Void runDiscovery()
	{
		try
		{
			// Blocks until the Discovery has a result. This field is written from a background
			// thread.
			activity.discoveryResult = discovery.awaitResult();
			// Throws TimeoutException after 30 s without a result. Errors are only logged, and the
			// listener is not called.
			activity.discoveryApi.discover(discovery, activity);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (TimeoutException e)
		{
			e.printStackTrace();
		}

		return null;
	}


	@Override
	protected final Void doInBackground(Void... args)
	{
		return runDiscovery();
	}


	@Override
	protected final void onPostExecute(Void result)
	{
	}
}
