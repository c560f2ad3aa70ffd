/*
 * Keeps preference summaries in step with new values and reacts to specific preferences of the
 * AccountPreferenceEditor it is built with. A list choice shows its entry label as summary, and a
 * sync interval below ten minutes also raises a dismissable warning dialog. Text entries show
 * their text, and the auto-sync checkbox toggles whether the long-term sync preference is enabled.
 */
package org.dmfs.caldav.lib;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

final class AccountPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
	final AccountPreferenceEditor editor;


	AccountPreferenceChangeListener(AccountPreferenceEditor editor) {
		this.editor = editor;
	}


	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		if (ListPreference.class.isInstance(preference)) {
			ListPreference listPrefs = (ListPreference) preference;
			// when a value is changed, update the summary
			listPrefs.setSummary(listPrefs.getEntries()[listPrefs.findIndexOfValue((String) newValue)]);
			if (listPrefs == editor.syncInterval) {
				try {
					// The value is compared with 600000 (10 * 60 * 1000), so "300000" warns and
					// "3600000" doesn't; unparsable text is swallowed by the catch below.
					if (Long.parseLong((String) newValue) < 10 * 60 * 1000) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(editor);
						alertBuilder.setTitle(SyncConstants.shortSyncIntervalTitle);
						alertBuilder.setMessage(SyncConstants.shortSyncIntervalMessage);
						alertBuilder.setCancelable(true);
						alertBuilder.setNeutralButton(SyncConstants.okButtonLabel, new SyncIntervalWarningListener(this));
						alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
						alertBuilder.show();
					}
				}
				catch (Exception e) {
					// ignore parsing errors
				}
			}
		}
		else if (EditTextPreference.class.isInstance(preference)) {
			((EditTextPreference) preference).setSummary((String) newValue);
		}
		else if (CheckBoxPreference.class.isInstance(preference)) {
			if ((CheckBoxPreference) preference == editor.syncAuto) {
				if (editor.longTermSync != null) {
					// Long-term sync stays enabled exactly while auto sync is checked; this is
					// skipped when the editor has no long-term sync preference.
					editor.longTermSync.setEnabled(((Boolean) newValue).booleanValue());
				}
			}
		}
		return true;
	}
}
