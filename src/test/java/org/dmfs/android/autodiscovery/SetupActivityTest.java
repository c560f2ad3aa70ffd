/*
 * Drives the account setup screen with its discovery service bound in-process. Typing an address
 * makes discovery look up the domain and show a provider button, clicking it opens a password
 * page, and submitting starts the setup screen for what was found. One test runs a local server at
 * the configured service URL. One uses a domain with no configured service and expects the CalDAV
 * setup for its host. One checks that the password page keeps the user when the activity is
 * recreated.
 */
package org.dmfs.android.autodiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.net.URI;

import org.dmfs.android.ui.PasswordEdit;
import org.dmfs.caldav.lib.R;
import org.dmfs.carddav.authenticator.AuthenticatorActivity;
import org.dmfs.carddav.lib.ItemIds;
import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.dav.Radicale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(HttpClientTestRunner.class)
public class SetupActivityTest
{
	private final Application application = RuntimeEnvironment.getApplication();


	/**
	 * The setup screen with the discovery service bound, as Android binds a service of the app's own process.
	 */
	private ActivityController<SetupActivity> startSetupController()
	{
		// The service is created by Robolectric and its binder is registered for its component
		// name, so the activity's bindService receives it directly.
		DiscoveryService service = Robolectric.setupService(DiscoveryService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, DiscoveryService.class), service.onBind(null));
		ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
		// Idling delivers the service connection to the activity before the test types anything.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}


	private SetupActivity startSetup()
	{
		return startSetupController().get();
	}


	/**
	 * Runs the main looper until the provider button shows.
	 */
	private static TextView awaitProviderButton(SetupActivity activity)
	{
		TextView button = activity.findViewById(ViewIds.providerButton);
		// Discovery finishes in the background, so the main looper is idled until the button shows
		// or 10 seconds of uptime pass; callers then check its text or click it.
		for (long end = SystemClock.uptimeMillis() + 10000; !button.isShown() && SystemClock.uptimeMillis() < end;)
		{
			shadowOf(Looper.getMainLooper()).idle();
		}
		return button;
	}


	/**
	 * Clicks the provider button, enters the password and waits for the setup screen that discovery starts.
	 */
	private static Intent passwordPage(SetupActivity activity, TextView providerButton, String password) throws InterruptedException
	{
		providerButton.performClick();
		// Idle so the page change from the click is done before the password field is filled.
		shadowOf(Looper.getMainLooper()).idle();
		return submit(activity, password);
	}


	private static Intent submit(SetupActivity activity, String password) throws InterruptedException
	{
		((PasswordEdit) activity.findViewById(ViewIds.input)).setPassword(password);
		// Submitting runs discovery with the password; started activities are polled every 50 ms
		// for up to 20 seconds, and null is returned if none started.
		activity.findViewById(ViewIds.submitButton).performClick();
		Intent started = null;
		for (long end = System.currentTimeMillis() + 20000; started == null && System.currentTimeMillis() < end; Thread.sleep(50))
		{
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(activity).getNextStartedActivity();
		}
		return started;
	}


	@Test
	public void knownDomainLeadsToTheSetupScreenOfItsService() throws Exception
	{
		// the configured service is a Radicale on this machine
		URI serviceUrl = URI.create(application.getString(R.string.autodiscovery_service_url));
		String user = "jane@" + application.getString(R.string.autodiscovery_provider_domain);
		// The local server listens on the port of the configured service URL and accepts this user
		// with the password secret.
		Radicale radicale = new Radicale(serviceUrl.getPort(), user + ":secret");
		try
		{
			SetupActivity activity = startSetup();
			((TextView) activity.findViewById(ViewIds.input)).setText(user);
			TextView providerButton = awaitProviderButton(activity);
			// The button names the provider configured for the domain.
			assertEquals(application.getString(R.string.autodiscovery_provider_found, application.getString(R.string.autodiscovery_provider_name)),
				providerButton.getText().toString());

			Intent setup = passwordPage(activity, providerButton, "secret");
			assertNotNull(setup);
			// the setup screen that Android picks for the intent opens with the service's URL, the user and the password filled in
			assertEquals(AuthenticatorActivity.class.getName(), application.getPackageManager().resolveActivity(setup, 0).activityInfo.name);
			AuthenticatorActivity screen = Robolectric.buildActivity(AuthenticatorActivity.class, setup).setup().get();
			// The screen is built from the started intent alone, so these fields show what the
			// intent carries.
			assertEquals(serviceUrl.toString(), ((TextView) screen.findViewById(ItemIds.url)).getText().toString());
			assertEquals(user, ((TextView) screen.findViewById(ItemIds.username)).getText().toString());
			assertEquals("secret", ((PasswordEdit) screen.findViewById(ItemIds.password)).getPassword());
		}
		finally
		{
			// Stopped in finally so the port is free for later tests even when an assertion fails.
			radicale.stop();
		}
	}


	/**
	 * No service found on the domain (nothing configured for it, or a wrong password): the calendar setup of the domain's CalDAV server.
	 */
	@Test
	public void unknownDomainOffersTheHostAndSetsUpItsDomain() throws Exception
	{
		// as on a device, an intent that no activity takes fails
		shadowOf(application).checkActivities(true);
		// With checkActivities on, startActivity throws when no activity resolves the intent, so
		// the CalDAV setup has to be declared for this test to pass.
		SetupActivity activity = startSetup();
		((TextView) activity.findViewById(ViewIds.input)).setText("jane.doe@localhost");
		TextView providerButton = awaitProviderButton(activity);
		// localhost has no configured provider, so the button shows the resolved host instead.
		assertEquals(application.getString(R.string.autodiscovery_host_resolved, "localhost"), providerButton.getText().toString());

		Intent setup = passwordPage(activity, providerButton, "secret");
		assertNotNull(setup);
		assertEquals(org.dmfs.caldav.authenticator.AuthenticatorActivity.class.getName(),
			application.getPackageManager().resolveActivity(setup, 0).activityInfo.name);
		Activity screen = Robolectric.buildActivity(org.dmfs.caldav.authenticator.AuthenticatorActivity.class, setup).setup().get();
		// The URL is the host with https in front.
		assertEquals("https://localhost", ((TextView) screen.findViewById(R.id.url)).getText().toString());
		assertEquals("jane.doe@localhost", ((TextView) screen.findViewById(R.id.username)).getText().toString());
		assertEquals("secret", ((PasswordEdit) screen.findViewById(R.id.password)).getPassword());
	}


	@Test
	public void passwordPageKeepsTheUserWhenRecreated() throws Exception
	{
		// The controller is kept so that the activity can be recreated on the password page.
		ActivityController<SetupActivity> controller = startSetupController();
		((TextView) controller.get().findViewById(ViewIds.input)).setText("jane.doe@localhost");
		awaitProviderButton(controller.get()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate replaces the activity with a new one built from saved state; submit then runs
		// on that new instance.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();

		Intent setup = submit(controller.get(), "secret");
		assertNotNull(setup);
		// The user typed before the recreation still reaches the started intent.
		assertEquals("jane.doe@localhost", setup.getStringExtra("username"));
	}
}
