package org.dmfs.android.autodiscovery;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.IBinder;
import android.util.Log;

import java.net.URI;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.asd.discovery.DiscoveryHandler;
import org.dmfs.android.asd.discovery.DiscoveryListener;
import org.dmfs.android.asd.discovery.HandlerHolder;
import org.dmfs.android.asd.discovery.Provider;
import org.dmfs.android.authenticator.AuthException;
import org.dmfs.android.authenticator.AuthRequest;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.http.HttpClientBuilder;
import org.dmfs.http.HttpExecutor;
import org.dmfs.xml.android.resources.ResourceResolver;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.XmlObjectParser;

/**
 * A service to allow an activity to bind to do the account discovery.
 * 
 * This discovery class implements {@link DiscoveryApi} to provide an interface to the functionality of this service.
 */
public class DiscoveryService extends Service implements DiscoveryApi
{

	/**
	 * Only set when the HANDLER_CONFIG metadata names a resource and parsing succeeds; otherwise
	 * it stays null.
	 */
	private List<HandlerHolder> handlers;

	/**
	 * The binder for our connection.
	 */
	private IBinder binder = new ServiceBinder(this);
	private HttpClientBuilder clientBuilder;


	/**
	 * Returns the first provider name, in config order, that a handler knows for the domain of the
	 * input, or null when no handler knows the domain.
	 */
	@Override
	public final String discover(String providerInput)
	{
		String domain = extractDomain(providerInput);

		if (handlers == null)
		{
			return null;
		}

		for (HandlerHolder handlerHolder : handlers)
		{
			DiscoveryHandler handler = handlerHolder.loadHandler(getResources());
			String providerName = handler == null ? null : handler.getName(domain);

			if (providerName != null)
			{
				return providerName;
			}

		}

		return null;
	}


	@Override
	public final String extractDomain(String providerInput)
	{
		int atIndex = providerInput.indexOf('@');

		// The dot may be anywhere in the input, not only after the '@': "a.b@host" yields "host".
		if (atIndex >= 0 && atIndex != providerInput.length() - 1 && providerInput.indexOf('.') >= 0)
		{
			return providerInput.substring(atIndex + 1);
		}

		return null;
	}


	/**
	 * Waits up to 30 s for the credentials. A TimeoutException from that wait propagates to the
	 * caller. The first handler that finds the service for the domain of the input sets it on the
	 * discovery; the listener is told in either case.
	 */
	@Override
	public final void discover(final Discovery discovery, final DiscoveryListener listener) throws InterruptedException, TimeoutException
	{
		boolean handlerFound = false;
		try
		{
			HttpExecutor instance = clientBuilder.build();

			if (discovery != null)
			{
				DiscoveryResult result = discovery.awaitResult(30000, TimeUnit.MILLISECONDS);
				AuthRequest ar = AuthMethod.get(DiscoveryService.this, result.secretType).createRequestFromToken(result.token);
				// Credentials are applied to the client only for HTTP auth requests. The cast
				// assumes the built client is an AbstractHttpClient.
				ar.getAuthHandler(DiscoveryService.this).configure(instance.getClient());
			}

			if (handlers != null)
			for (HandlerHolder handlerHolder : handlers)
			{
				DiscoveryHandler handler = handlerHolder.loadHandler(getResources());
				if (!handlerFound && discovery != null && handler != null && handler.isAvailable())
				{
					URI service = handler.discover(extractDomain(discovery.awaitResult().input), instance);
					handlerFound = service != null;
					discovery.setService(service);
				}
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (AuthException e)
		{
			e.printStackTrace();
		}

		// Errors above leave the discovery without a service; the listener is still told.
		listener.onDiscovered(discovery);
	}


	/**
	 * Binding only.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		try
		{
			// use metadata to get a list of discover handlers
			PackageManager packageManager = getPackageManager();
			ComponentName componentName = new ComponentName(this, DiscoveryService.class);
			ServiceInfo serviceInfo = packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);

			// 0 means no handler config, and handlers stays null.
			int configResourceId = serviceInfo.metaData.getInt("org.dmfs.asd.HANDLER_CONFIG", 0);

			if (configResourceId != 0)
			{
				XmlResourceParser xmlResourceParser = getResources().getXml(configResourceId);
				XmlObjectParser document = new XmlObjectParser(xmlResourceParser, new ResourceResolver(getResources()));
				document.useRegistry(Provider.registry);

				handlers = (List<HandlerHolder>) document.parse(HandlerHolder.discoveryHandlersProperty, new ParserContext());

				Log.v("############", "xxx");
			}

		}
		catch (Exception e)
		{
			// Any failure while reading the config is only logged; the service still starts.
			e.printStackTrace();
		}

		// Built after the try block so it exists even when the config could not be read.
		clientBuilder = new HttpClientBuilder();
		clientBuilder.setUserAgent("autodiscovery");
		clientBuilder.disableSslResetSslSession();
	}
}
