package org.dmfs.oauth2;

import java.net.URI;

/**
 * A class that provides the authorization and the token endpoint URIs.
 * 
 */
public interface EndpointProvider
{

	/**
	 * Returns the URI of the Authorization Endpoint.
	 */
	URI getAuthorizationEndpoint();


	/**
	 * Returns the URI of the Token Endpoint.
	 */
	URI getTokenEndpoint();

}
