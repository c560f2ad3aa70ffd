package org.dmfs.android.asd.discovery;

import android.content.res.Resources;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.dmfs.dav.DavRequestHandler;
import org.dmfs.dav.elements.DavProperties;
import org.dmfs.dav.elements.Depth;
import org.dmfs.dav.propfind.PropFindRequest;
import org.dmfs.davxml.MultiStatusParser;
import org.dmfs.davxml.ParserProvider;
import org.dmfs.http.HttpExecutor;
import org.dmfs.http.buffer.BufferingRequest;
import org.dmfs.http.error.HttpException;
import org.dmfs.http.error.RequestException;
import org.dmfs.http.error.TransportException;
import org.dmfs.xml.android.resources.ResourceResolver;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.XmlObjectParser;

/**
 * A {@link DiscoveryHandler} that knows the providers listed in its configuration, a <code>providers</code> XML resource: a provider serves the
 * domains it lists, and its first service is the one discovery hands on, if that service accepts the user's credentials.
 */
public final class ProviderDiscoveryHandler implements DiscoveryHandler
{
	private List<Provider> providers = Collections.emptyList();


	@SuppressWarnings("unchecked")
	@Override
	public void configure(Resources resources, int config) throws Exception
	{
		XmlObjectParser parser = new XmlObjectParser(resources.getXml(config), new ResourceResolver(resources));
		parser.useRegistry(Provider.registry);
		providers = (List<Provider>) parser.parse(Provider.providersProperty, new ParserContext());
	}


	@Override
	public boolean isAvailable()
	{
		return !providers.isEmpty();
	}


	@Override
	public String getName(String domain)
	{
		Provider provider = providerFor(domain);
		return provider == null ? null : provider.name;
	}


	/**
	 * Asks the service for its display name (a PROPFIND of depth 0) with the user's credentials.
	 */
	@Override
	public URI discover(String domain, HttpExecutor executor)
	{
		Provider provider = providerFor(domain);
		if (provider == null || provider.services == null || provider.services.isEmpty())
		{
			return null;
		}
		URI url = provider.services.get(0).url;
		try
		{
			((MultiStatusParser) executor.execute(url, new BufferingRequest(new PropFindRequest(new ParserProvider(new DavRequestHandler()),
				Depth.zero, DavProperties.displayName)))).readMultiStatus();
			return url;
		}
		catch (IOException | HttpException | RequestException | TransportException e)
		{
			// the service is not there or does not accept the user
			return null;
		}
	}


	private Provider providerFor(String domain)
	{
		for (Provider provider : providers)
		{
			if (domain != null && provider.domains != null && provider.domains.contains(domain.toLowerCase()))
			{
				return provider;
			}
		}
		return null;
	}
}
