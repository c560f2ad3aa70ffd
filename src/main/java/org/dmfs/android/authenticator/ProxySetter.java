/*
 * Points the JVM's HTTP and HTTPS proxy properties and the platform web view's internal network
 * stack at one proxy host. The public setProxy writes the system properties first and then picks a
 * reflective path by API level. Below 14 it uses the request queue of the old network singleton.
 * Below 16 it sends a static message to the web view core. From 16 on, setJellyBeanProxy walks
 * from the given web view down to its Java bridge. Failures in the reflective steps are logged and
 * reported as false rather than thrown.
 */
package org.dmfs.android.authenticator;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.http.HttpHost;
import org.dmfs.log.Log2;

public final class ProxySetter
{

	/**
	 * Makes a possibly private field readable and returns its value for the given instance; on
	 * access errors it prints the stack trace and returns null, which the next reflective step
	 * receives as its object.
	 */
	private static Object readField(Field aField, Object aInstance)
	{
		try
		{
			aField.setAccessible(true);
			return aField.get(aInstance);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		return null;

	}


	/**
	 * Returns true only when a version-specific path reached its final write or invoke. The system
	 * properties stay set even when it returns false. The context is used only below API 14, and
	 * the web view only from 16 on.
	 */
	public static boolean setProxy(Context context, WebView webview, HttpHost proxy)
	{

		// A null proxy leaves both the properties and the web view untouched.
		if (proxy == null)
		{
			return false;
		}

		// system properties for http connections
		System.setProperty("http.proxyHost", proxy.getHostName());
		// The port is written as text, so a host on port 8080 gives the value "8080".
		System.setProperty("http.proxyPort", Integer.toString(proxy.getPort()));

		// system properties for https connections
		System.setProperty("https.proxyHost", proxy.getHostName());
		System.setProperty("https.proxyPort", Integer.toString(proxy.getPort()));

		try
		{
			if (Build.VERSION.SDK_INT < 14)
			{
				// pre Ice Cream Sandwich: set the proxy host on the request queue of android.webkit.Network

				Class netClass = Class.forName("android.webkit.Network");

				Object requestQueueObject = null;

				if (netClass != null)
				{
					// The static getInstance is invoked with the context; the receiver argument
					// plays no part for a static method.
					requestQueueObject = netClass.getMethod("getInstance", new Class[] { Context.class }).invoke(netClass, new Object[] { context });
					if (requestQueueObject != null)
					{
						// The singleton is replaced by its private request queue, so the later
						// field write targets the queue, not the singleton.
						Field requestQueueField = requestQueueObject.getClass().getDeclaredField("mRequestQueue");
						requestQueueField.setAccessible(true);
						requestQueueObject = requestQueueField.get(requestQueueObject);
					}
					else
					{
						requestQueueObject = null;
					}
				}
				Log2.verbose("ProxySetter", "setting proxy " + proxy);

				// If the singleton or its queue is missing, control falls through to the final
				// return false.
				if (requestQueueObject != null)
				{
					Field proxyHostField = requestQueueObject.getClass().getDeclaredField("mProxyHost");

					proxyHostField.setAccessible(true);
					proxyHostField.set(requestQueueObject, proxy);

					return true;
				}
			}
			else if (Build.VERSION.SDK_INT < 16)
			{
				// Ice Cream Sandwich: send the proxy properties to WebViewCore
				Log2.verbose("ProxySetter", "setting proxy " + proxy);

				Class webViewCoreClass = Class.forName("android.webkit.WebViewCore");
				Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");

				if (webViewCoreClass != null && proxyPropertiesClass != null)
				{
					Method m = webViewCoreClass.getDeclaredMethod("sendStaticMessage", int.class, Object.class);
					Constructor c = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);

					m.setAccessible(true);
					c.setAccessible(true);

					// Only host and port are passed; the third string argument stays null.
					Object properties = c.newInstance(proxy.getHostName(), proxy.getPort(), null);

					// Called with a null receiver because sendStaticMessage is static; the code
					// and properties are passed through unchanged.
					m.invoke(null, 193, properties);

					return true;
				}
				return false;
			}
			else
			{
				// Jelly Bean and newer
				return setJellyBeanProxy(webview, proxy);

			}
		}
		catch (Exception e)
		{
			// Catches missing classes and members and invocation errors from both older paths; the
			// caller only sees false.
			Log2.errorWithThrowable("ProxySetter", "could not set proxy", e);
		}

		return false;
	}


	/**
	 * Follows the chain from the web view to its classic wrapper, its core, its browser frame and
	 * the frame's static Java bridge. It then asks the bridge to update its proxy from a
	 * properties object built from host and port. Each link is looked up by name, so any missing
	 * link throws, is logged, and yields false.
	 */
	private static boolean setJellyBeanProxy(WebView webview, HttpHost proxy)
	{
		try
		{
			Class<?> webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
			Class<?> webViewClass = Class.forName("android.webkit.WebView");
			Method fromWebViewMethod = webViewClassicClass.getDeclaredMethod("fromWebView", webViewClass);
			Object webViewClassic = fromWebViewMethod.invoke(null, webview);
			Field mWPclassicField = webViewClassicClass.getDeclaredField("mWebViewCore");
			Object mWPclassic = readField(mWPclassicField, webViewClassic);
			Class<?> webViewCoreClass = Class.forName("android.webkit.WebViewCore");
			Field browserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");
			Object mBrowserFrame = readField(browserFrameField, mWPclassic);
			Class<?> browserFrameClass = Class.forName("android.webkit.BrowserFrame");
			Field sJavaBridgeField = browserFrameClass.getDeclaredField("sJavaBridge");
			Object sJavaBridge = readField(sJavaBridgeField, mBrowserFrame);
			Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
			Constructor<?> propConstructor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
			Class<?> javaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
			Method updateProxyMethod = javaBridgeClass.getDeclaredMethod("updateProxy", proxyPropertiesClass);

			Object proxyProperties = propConstructor.newInstance(proxy.getHostName(), proxy.getPort(), null);

			// The bridge read from the static sJavaBridge field is the receiver of updateProxy.
			updateProxyMethod.invoke(sJavaBridge, proxyProperties);
			return true;
		}
		catch (Exception ex)
		{
			Log2.errorWithThrowable("ProxySetter", "could not set proxy for Jelly Bean ", ex);
		}
		return false;
	}

}
