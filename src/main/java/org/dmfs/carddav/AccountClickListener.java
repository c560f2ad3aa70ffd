/*
 * Opens the system sync settings for a single account when its entry in GlobalSettingsEditor is
 * clicked. The Account is rebuilt from the entry's title, which updateAccountList sets to the
 * account name, and from the editor's account type. A failed launch is logged and shown as a
 * toast.
 */
package org.dmfs.carddav;

import android.accounts.Account;
import android.content.Intent;
import android.preference.Preference;
import android.widget.Toast;

import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.log.Log2;

final class AccountClickListener implements Preference.OnPreferenceClickListener
{
	final GlobalSettingsEditor editor;

	AccountClickListener(GlobalSettingsEditor editor)
	{
		this.editor = editor;
	}

	@Override
	public final boolean onPreferenceClick(Preference p)
	{
		final Account account = new Account(p.getTitle().toString(), editor.accountType);
		Intent accountSync = new Intent("android.settings.ACCOUNT_SYNC_SETTINGS");
		accountSync.putExtra("account", account);

		try
		{
			editor.startActivity(accountSync);
		}
		catch (Exception e)
		{
			Log2.error("org.dmfs.carddav.GlobalSettingsEditor", "could not launch activity " + accountSync);
			Toast.makeText(editor, ResourceIds.launchFailedMessage, Toast.LENGTH_LONG).show();
		}
		// Returning true marks the click handled, even after a failed launch.
		return true;
	}
}
