package org.dmfs.android.autodiscovery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import org.dmfs.android.asd.discovery.DiscoveryListener;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;

/**
 * Hosts the setup flow: it starts discovery in the background and forwards results to the account
 * setup intents.
 */
public class SetupActivity extends FragmentActivity implements DiscoveryListener, DiscoveryStarter, SetupCallbacks
{
	/**
	 * Indicates whether the service is bound or not.
	 */
	boolean discoveryBound = false;

	/**
	 * Indicates whether bindService has registered the service connection.
	 */
	private boolean bindRequested = false;

	/**
	 * A {@link ServiceConnection} for the discovery service.
	 */
	private ServiceConnection serviceConnection = new SetupServiceConnection(this);

	/**
	 * A reference to the discovery api.
	 */
	DiscoveryApi discoveryApi;
	DiscoveryResult discoveryResult;


	@Override
	@SuppressLint("NewApi")
	public final void startDiscovery(Discovery discovery)
	{
		DiscoveryTask task = new DiscoveryTask(this, discovery);
		// Runs on the thread pool, so it is not queued behind other AsyncTasks on the serial
		// executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	@Override
	public final void onSetupResult(Discovery discovery, Uri resultUri)
	{
		Intent intent;

		// With a URI the existing account is set up; without one a new password account is
		// created.
		if (resultUri != null && "caldavs".equals(resultUri.getScheme()))
		{
			// no service found on the domain: the calendar setup with the domain's CalDAV server
			intent = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse("password:"));
			intent.putExtra("url", resultUri.toString().replaceFirst("caldav", "http"));
		}
		else if (resultUri != null)
		{
			intent = new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT", resultUri);

		}
		else
		{
			// create
			intent = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse("password:"));
		}

		// The secret is attached only when the result is already set, so awaitResult() returns
		// without blocking.
		if (discovery != null && discovery.isDone())
		{
			try
			{
				// the secret holds the user name and the password in its first two fields
				intent.putExtra("password", ((UserCredentialsSecret) discovery.awaitResult().secret).getPassword());
				intent.putExtra("username", discovery.awaitResult().input);
				if (discovery.getService() != null)
				{
					intent.putExtra("url", discovery.getService().toString());
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		// Restricts the intent to activities of this package.
		intent.setPackage(getPackageName());
		startActivityForResult(intent, 0);
	}


	@Override
	public final void showPasswordPage(String providerInput)
	{
		getSupportFragmentManager().beginTransaction().setCustomAnimations(AnimationIds.enterAnim, AnimationIds.exitAnim, AnimationIds.popEnterAnim, AnimationIds.popExitAnim)
			.replace(ViewIds.contentFrame, new PasswordFragment().withUserName(providerInput)).addToBackStack("auth").commit();
	}


	/**
	 * Runs on the thread that calls DiscoveryApi.discover; from DiscoveryTask that is a background
	 * thread, so the setup screen is started on the UI thread.
	 */
	@Override
	public final void onDiscovered(final Discovery discovery)
	{
		Uri uri = null;

		try
		{
			DiscoveryResult result = discovery.awaitResult();
			String hostname = discoveryApi.extractDomain(result.input);
			if (discovery.getService() != null)
			{
				// the setup screen of the secret's type, with the service's URL
				uri = Uri.parse(result.secretType);
			}
			else if (!TextUtils.isEmpty(hostname))
			{
				uri = Uri.parse("caldavs://" + hostname);
			}
		}
		catch (InterruptedException e)
		{
			// forward null uri
		}

		final Uri setupUri = uri;
		runOnUiThread(() -> onSetupResult(discovery, setupUri));
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any successful result ends setup, whatever the request code.
		if (resultCode == Activity.RESULT_OK)
		{
			finish();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.activityLayout);

		// On recreation the existing fragment is restored, so it is added only once.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction().add(ViewIds.contentFrame, new DiscoveryFragment()).commit();
		}

		bindRequested = bindService(new Intent(this, DiscoveryService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Unbinding is skipped when the bind request was not registered.
		if (bindRequested)
		{
			bindRequested = false;
			unbindService(serviceConnection);
		}
	}
}
