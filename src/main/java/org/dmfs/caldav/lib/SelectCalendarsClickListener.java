package org.dmfs.caldav.lib;

import android.content.Intent;
import android.preference.Preference;


/**
 * Opens the calendar list of the account of an {@link AccountPreferenceEditor}. A changed name comes back in the result extra <code>name_changed</code>.
 */
final class SelectCalendarsClickListener implements Preference.OnPreferenceClickListener
{
	private final AccountPreferenceEditor editor;


	SelectCalendarsClickListener(AccountPreferenceEditor editor)
	{
		this.editor = editor;
	}


	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		editor.startActivityForResult(new Intent(editor, EditCalendarsActivity.class).putExtra("account", editor.account), 0);
		return true;
	}
}
