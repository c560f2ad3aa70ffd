/*
 * Resolves an HTTP proxy as an HttpHost, either from an explicit "host:port" spec or from the
 * system's http_proxy setting. It returns null when no proxy is configured, and throws
 * IllegalArgumentException for a spec without a port or with a non-numeric port.
 */
package org.dmfs.dav;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.apache.http.HttpHost;

/**
 * Retrieve the proxy settings from the system.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class ProxySettings
{
  @SuppressWarnings("deprecation")
  public static HttpHost getSystemProxy(Context context)
  {
    String proxyHostPort;

    // The setting is read from the table that matches the API level: System before Cupcake, Secure
    // up to Jelly Bean MR1, and Global from then on.
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.CUPCAKE)
    {
      proxyHostPort = Settings.System.getString(context.getContentResolver(), "http_proxy");
    }
    else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
    {
      proxyHostPort = Settings.Secure.getString(context.getContentResolver(), "http_proxy");
    }
    else
    {
      proxyHostPort = Settings.Global.getString(context.getContentResolver(), "http_proxy");
    }

    return parseProxy(proxyHostPort);
  }


  public static HttpHost getProxy(Context context, String proxySpec)
  {
    // Only null falls back to the system setting. An empty spec parses to null, which means no
    // proxy.
    if (proxySpec == null)
    {
      return getSystemProxy(context);
    }
    else
    {
      return parseProxy(proxySpec);
    }
  }


  private static HttpHost parseProxy(String proxySpec)
  {
    HttpHost proxy = null;
    if (proxySpec != null && proxySpec.length() != 0)
    {
      // The spec is split at its first colon. For example, "gateway:3128" gives host "gateway" and
      // port 3128.
      int p = proxySpec.indexOf(':');
      if (p < 0)
      {
        throw new IllegalArgumentException("invalid proxy string (missing port): '" + proxySpec + "'");
      }

      try
      {
        proxy = new HttpHost(proxySpec.substring(0, p), Integer.parseInt(proxySpec.substring(p + 1)));
      }
      catch (NumberFormatException e)
      {
        throw new IllegalArgumentException("invalid proxy string (invalid port): '" + proxySpec + "'");
      }
    }
    return proxy;
  }
}
