/*
 * Shows a list preference's chosen entry as its summary: with values "a","b" and entries
 * "Alpha","Beta", choosing "b" finds index 1 and sets "Beta". Other preferences are left alone,
 * and every change is accepted.
 */
package org.dmfs.carddav;

import android.preference.ListPreference;
import android.preference.Preference;

final class ListSummaryListener implements Preference.OnPreferenceChangeListener
{
	@Override
	public final boolean onPreferenceChange(Preference pPreference, Object pNewValue)
	{
		if (pPreference instanceof ListPreference)
		{
			ListPreference listPreference = (ListPreference)pPreference;
			int index = listPreference.findIndexOfValue((String)pNewValue);
			CharSequence[] entries = listPreference.getEntries();
			listPreference.setSummary(entries[index]);
		}
		return true;
	}
}
