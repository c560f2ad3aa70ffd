package org.dmfs.android.authenticator.auth;

/**
 * Configures an HTTP client, like an Apache DefaultHttpClient, for example by setting its authentication.
 */
public interface HttpClientConfigurator
{
	/**
	 * Configure the given client.
	 * 
	 * @param httpClient
	 *            The client to configure.
	 */
	public void configure(Object httpClient);
}
