/*
 * Checks the options screen. It is started with a bundle of option strings, offers preferences
 * only for the keys in that bundle, and when finished returns the bundle with the user's changes
 * as its result.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;


@RunWith(RobolectricTestRunner.class)
public class SetupOptionsActivityTest
{
	@SuppressWarnings("deprecation")
	@Test
	public void changedOptionsAreReturned()
	{
		Bundle options = new Bundle();
		options.putString("proxy_type", "no_proxy");
		options.putString("preemptive_auth", "false");
		options.putString("paranoid_tls", "true");
		// Every value is a string, booleans included, and the result is compared as strings too.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupOptionsActivity.class).putExtra(SetupOptionsActivity.VALUES, options);
		SetupOptionsActivity activity = Robolectric.buildActivity(SetupOptionsActivity.class, intent).setup().get();

		// options the bundle lacks are not offered
		assertNull(activity.findPreference("enforce_dtend"));
		((CheckBoxPreference) activity.findPreference("preemptive_auth")).setChecked(true);
		ListPreference proxyType = (ListPreference) activity.findPreference("proxy_type");
		// Follows a preference's own change flow: the new value is set only when the listener
		// accepts it.
		if (proxyType.getOnPreferenceChangeListener().onPreferenceChange(proxyType, "custom_http_proxy"))
		{
			proxyType.setValue("custom_http_proxy");
		}
		assertEquals("Custom proxy", proxyType.getSummary());
		// finish sets the result; untouched options such as paranoid_tls come back with their
		// starting value.
		activity.finish();

		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		Bundle result = Shadows.shadowOf(activity).getResultIntent().getBundleExtra(SetupOptionsActivity.VALUES);
		assertEquals("true", result.getString("preemptive_auth"));
		assertEquals("true", result.getString("paranoid_tls"));
		assertEquals("custom_http_proxy", result.getString("proxy_type"));
	}
}
