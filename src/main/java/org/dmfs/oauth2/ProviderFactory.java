package org.dmfs.oauth2;

/**
 * Define a factory for OAuth2 providers.
 * 
 *  
 */
public abstract class ProviderFactory
{

	/**
	 * Returns an {@link ClientCredentials} implementation for the given client id.
	 * 
	 * @param clientId
	 *            the client id.
	 * @return An {@link ClientCredentials} implementation.
	 */
	public abstract ClientCredentials createCredentials(String clientId);


	/**
	 * Returns the redirect URI for a given client id.
	 * 
	 * @param clientId
	 *            The client id.
	 * @return The redirect URI to be used with this client id.
	 */
	public abstract String getRedirectUri(String clientId);


	/**
	 * Creates an {@link EndpointProvider} instance for the given client id.
	 * 
	 * @param clientId
	 *            The client id.
	 * @return An {@link EndpointProvider} implementation.
	 */
	public abstract EndpointProvider createEndpoints(String clientId);
}
