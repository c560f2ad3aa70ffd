/*
 * Serves two fixed URIs as an EndpointProvider, returning the first constructor argument as the
 * authorization endpoint and the second as the token endpoint, both unchanged.
 */
package org.dmfs.caldav.lib;

import java.net.URI;

import org.dmfs.oauth2.EndpointProvider;

final class UriPair implements EndpointProvider
{

	private final URI first;
	private final URI second;


	public UriPair(URI first, URI second)
	{
		this.first = first;
		this.second = second;
	}


	@Override
	public final URI getAuthorizationEndpoint()
	{
		return this.first;
	}


	@Override
	public final URI getTokenEndpoint()
	{
		return this.second;
	}
}
