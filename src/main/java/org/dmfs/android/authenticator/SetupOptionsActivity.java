package org.dmfs.android.authenticator;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import org.dmfs.carddav.lib.R;

/**
 * The advanced options of an account setup: the proxy and the connection options. It takes the options as a {@link Bundle} of Strings in the extra
 * {@link #VALUES} and returns them, changed, under the same key. Only the options the bundle holds are shown.
 */
@SuppressWarnings("deprecation")
public class SetupOptionsActivity extends PreferenceActivity
{
	/**
	 * The key of the options in the intent and the result.
	 */
	public final static String VALUES = "org.dmfs.authenticator.SetupOptionsActivity.VALUES";

	/**
	 * The options that are switched on or off, and their titles.
	 */
	private final static String[] SWITCHES = { "preemptive_auth", "paranoid_tls", "fake_ios_user_agent", "convergence_workaround", "enforce_dtend" };
	private final static int[] SWITCH_TITLES = { R.string.setup_option_preemptive_auth, R.string.setup_option_paranoid_tls,
		R.string.setup_option_fake_ios_user_agent, R.string.setup_option_convergence_workaround, R.string.setup_option_enforce_dtend };

	private Bundle values;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		values = getIntent().getBundleExtra(VALUES);
		if (values == null)
		{
			values = new Bundle();
		}

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);

		ListPreference proxyType = new ListPreference(this);
		proxyType.setKey("proxy_type");
		proxyType.setTitle(R.string.setup_option_proxy_type);
		proxyType.setEntries(R.array.setup_option_proxy_types);
		proxyType.setEntryValues(R.array.setup_option_proxy_type_values);
		screen.addPreference(init(proxyType));
		proxyType.setValue(values.getString("proxy_type", "no_proxy"));
		int index = proxyType.findIndexOfValue(proxyType.getValue());
		proxyType.setSummary(index >= 0 ? proxyType.getEntries()[index] : null);
		proxyType.setOnPreferenceChangeListener(new ListPreferenceSummaryListener(this));

		EditTextPreference proxyHost = new EditTextPreference(this);
		proxyHost.setKey("http_proxy_host");
		proxyHost.setTitle(R.string.setup_option_http_proxy_host);
		screen.addPreference(init(proxyHost));
		proxyHost.setText(values.getString("http_proxy_host"));

		for (int i = 0; i < SWITCHES.length; ++i)
		{
			if (values.containsKey(SWITCHES[i]))
			{
				CheckBoxPreference option = new CheckBoxPreference(this);
				option.setKey(SWITCHES[i]);
				option.setTitle(SWITCH_TITLES[i]);
				screen.addPreference(init(option));
				option.setChecked(Boolean.parseBoolean(values.getString(SWITCHES[i])));
			}
		}
	}


	/**
	 * The options belong to the account being set up, not to the app, so they are not stored in the preferences.
	 */
	private static Preference init(Preference preference)
	{
		preference.setPersistent(false);
		return preference;
	}


	/**
	 * Returns the options as they are shown.
	 */
	@Override
	public void finish()
	{
		PreferenceScreen screen = getPreferenceScreen();
		if (screen != null)
		{
			values.putString("proxy_type", ((ListPreference) screen.findPreference("proxy_type")).getValue());
			values.putString("http_proxy_host", ((EditTextPreference) screen.findPreference("http_proxy_host")).getText());
			for (String key : SWITCHES)
			{
				Preference option = screen.findPreference(key);
				if (option != null)
				{
					values.putString(key, Boolean.toString(((CheckBoxPreference) option).isChecked()));
				}
			}
			setResult(RESULT_OK, new Intent().putExtra(VALUES, values));
		}
		super.finish();
	}
}
