/*
 * Opens an accounts settings screen from GlobalSettingsEditor. It first tries an activity loaded
 * by class name from another installed package. If that package, class or activity can't be found,
 * it falls back to the generic system sync settings, and it reports the click as handled.
 */
package org.dmfs.carddav;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;

final class AccountsSettingsClickListener implements Preference.OnPreferenceClickListener
{
	final GlobalSettingsEditor editor;

	AccountsSettingsClickListener(GlobalSettingsEditor editor)
	{
		this.editor = editor;
	}

	@Override
	public final boolean onPreferenceClick(Preference p)
	{
		try
		{
			// The package context includes that package's code and ignores its security checks, so
			// its class loader can load the activity class. An explicit intent is then built from
			// that context and class.
			Context ctx = editor.createPackageContext("com.motorola.blur.setup", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			Class<?> clz = ctx.getClassLoader().loadClass("com.motorola.blur.settings.AccountsAndServicesPreferenceActivity");
			Intent intent = new Intent(ctx, clz);
			editor.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// try the generic way to open synchronization settings
			editor.startActivity(new Intent("android.settings.SYNC_SETTINGS"));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// try the generic way to open synchronization settings
			editor.startActivity(new Intent("android.settings.SYNC_SETTINGS"));
		}
		catch (ClassNotFoundException e)
		{
			// try the generic way to open synchronization settings
			editor.startActivity(new Intent("android.settings.SYNC_SETTINGS"));
		}

		return true;
	}
}
