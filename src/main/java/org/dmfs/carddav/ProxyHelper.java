package org.dmfs.carddav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.apache.http.HttpHost;
import org.dmfs.dav.ProxySettings;
import org.dmfs.log.Log2;

/**
 * Helper class which determines the proxy address for a given account.
 */
public final class ProxyHelper
{

	/**
	 * Determine the address of the proxy for this account, depending on the configuration chosen for this account.
	 * 
	 * @param context
	 *            A handy {@link Context}.
	 * @param account
	 *            The {@link Account} for which you need the proxy.
	 * @return the {@link HttpHost} of the proxy server for this account or null if no proxy is to be configured.
	 */
	public static HttpHost getProxyHost(Context context, Account account)
	{
		// Stays null when there is no type or "no_proxy" is set, when the type is unknown, or when
		// the proxy lookup throws.
		HttpHost proxyHost = null;
		String proxyType = null;
		AccountManager accountManger = AccountManager.get(context);
		// The proxy mode is per-account user data, so each account can use a different mode.
		proxyType = accountManger.getUserData(account, "proxy_type");

		if (proxyType != null && (!"no_proxy".equals(proxyType)))
		{
			try
			{
				if ("system_http_proxy".equals(proxyType))
				{
					return ProxySettings.getSystemProxy(context);
				}
				else if ("custom_http_proxy".equals(proxyType))
				{
					// Custom mode takes the host from the account's "http_proxy_host" user data.
					return ProxySettings.getProxy(context, accountManger.getUserData(account, "http_proxy_host"));
				}
			}
			catch (IllegalArgumentException e)
			{
				// An invalid proxy setting is logged and treated as no proxy.
				Log2.errorWithThrowable("org.dmfs.settings", "can't determine proxy address", e);
			}
		}

		return proxyHost;
	}
}
