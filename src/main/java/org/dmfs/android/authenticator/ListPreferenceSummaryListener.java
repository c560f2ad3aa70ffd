/*
 * Keeps a list preference's summary text showing the readable entry that belongs to the newly
 * chosen value, and always returns true so the new value is stored.
 */
package org.dmfs.android.authenticator;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Update the summary of {@link ListPreference}s to match the selected entry.
 * 
 */
final class ListPreferenceSummaryListener implements Preference.OnPreferenceChangeListener
{
	final SetupOptionsActivity activity;


	ListPreferenceSummaryListener(SetupOptionsActivity activity)
	{
		this.activity = activity;

	}


	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue)
	{

		if (preference instanceof ListPreference)
		{
			ListPreference lp = (ListPreference) preference;
			// Turns the stored value back into its array position so the display entry at the same
			// position can be shown.
			int index = lp.findIndexOfValue((String) newValue);
			lp.setSummary(lp.getEntries()[index]);
		}
		return true;
	}
}
