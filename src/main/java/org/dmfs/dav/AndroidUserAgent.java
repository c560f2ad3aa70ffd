package org.dmfs.dav;

import java.util.Locale;

import org.dmfs.lookup.Resolver;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;


/**
 * Resolves the tokens of a user agent template (see {@link DavClient#setUserAgent(String, Resolver)}): <code>app</code> (the app's label),
 * <code>version</code> and <code>versioncode</code> (of the app), <code>android</code> (the Android release), <code>sdk</code>, <code>model</code>,
 * <code>manufacturer</code> and <code>locale</code>. Other tokens give <code>null</code>.
 */
public final class AndroidUserAgent implements Resolver
{
	private final Context context;


	public AndroidUserAgent(Context context)
	{
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}


	@Override
	public String resolve(String key)
	{
		if ("android".equals(key))
		{
			return Build.VERSION.RELEASE;
		}
		if ("sdk".equals(key))
		{
			return String.valueOf(Build.VERSION.SDK_INT);
		}
		if ("model".equals(key))
		{
			return Build.MODEL;
		}
		if ("manufacturer".equals(key))
		{
			return Build.MANUFACTURER;
		}
		if ("locale".equals(key))
		{
			return Locale.getDefault().toString();
		}
		if ("app".equals(key))
		{
			return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		}
		if ("version".equals(key) || "versioncode".equals(key))
		{
			try
			{
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				return "version".equals(key) ? info.versionName : String.valueOf(info.versionCode);
			}
			catch (NameNotFoundException e)
			{
				return null;
			}
		}
		return null;
	}
}
