/*
 * Stand-in for the app's OAuth2 provider factory: it points the app at the running LoopbackOAuth2Provider. The string
 * resource oauth2_provider_factory names this class.
 */
package org.dmfs.oauth2.stub;

import java.net.URI;

import org.dmfs.oauth2.ClientCredentials;
import org.dmfs.oauth2.EndpointProvider;
import org.dmfs.oauth2.ProviderFactory;


public final class LoopbackProviderFactory extends ProviderFactory
{

	@Override
	public ClientCredentials createCredentials(String clientId)
	{
		final LoopbackOAuth2Provider provider = LoopbackOAuth2Provider.current();
		return new ClientCredentials()
		{
			@Override
			public String getClientId()
			{
				return provider.clientId();
			}


			@Override
			public String getClientSecret()
			{
				return provider.clientSecret();
			}
		};
	}


	/**
	 * Returns the redirect URI, which the app sets on the session.
	 */
	@Override
	public String getRedirectUri(String clientId)
	{
		return LoopbackOAuth2Provider.current().base().resolve("/redirect").toString();
	}


	@Override
	public EndpointProvider createEndpoints(String clientId)
	{
		final URI base = LoopbackOAuth2Provider.current().base();
		return new EndpointProvider()
		{
			@Override
			public URI getAuthorizationEndpoint()
			{
				return base.resolve("/auth");
			}


			@Override
			public URI getTokenEndpoint()
			{
				return base.resolve("/token");
			}
		};
	}
}
