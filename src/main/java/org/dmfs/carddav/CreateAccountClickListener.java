/*
 * Starts adding an account of the editor's account type. Passing the editor as the activity lets
 * AccountManager launch the authenticator's screens itself, with no callback.
 */
package org.dmfs.carddav;

import android.accounts.AccountManager;
import android.preference.Preference;

final class CreateAccountClickListener implements Preference.OnPreferenceClickListener
{
	final GlobalSettingsEditor editor;

	CreateAccountClickListener(GlobalSettingsEditor editor)
	{
		this.editor = editor;
	}

	@Override
	public final boolean onPreferenceClick(Preference p)
	{
		AccountManager.get(editor).addAccount(editor.accountType, null, null, null, editor, null, null);
		return true;
	}
}
