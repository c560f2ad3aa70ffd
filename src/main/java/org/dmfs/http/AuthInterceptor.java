/*
 * Adds preemptive authentication to outgoing requests. It acts only when the context's target auth
 * state has no scheme yet and the credentials provider holds credentials for the target host and
 * port. In that case it installs a fresh scheme from the given factory along with those
 * credentials, so the client can authenticate without waiting for a challenge. A null factory
 * makes the interceptor do nothing.
 */
package org.dmfs.http;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * {@link HttpRequestInterceptor} for preemptive authentication.
 */
public final class AuthInterceptor implements HttpRequestInterceptor
{
	/**
	 * Auth factory.
	 */
	private final AuthSchemeFactory authFactory;


	public AuthInterceptor(AuthSchemeFactory authFactory)
	{
		this.authFactory = authFactory;
	}


	@Override
	public final void process(HttpRequest request, HttpContext context)
	{
		if (null != authFactory)
		{
			// Get the AuthState
			AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);

			// If no auth scheme available yet, try to initialize it preemptively
			if (authState.getAuthScheme() == null)
			{
				// Obtain credentials matching the target host
				CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
				HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				// Credentials are looked up by the target's host name and port, so entries stored
				// for another host or port do not match here.
				Credentials credentials = credsProvider.getCredentials(new AuthScope(target.getHostName(), target.getPort()));

				if (null != credentials)
				{
					// Any Authorization header already on the request is dropped, so only the one
					// produced from the newly installed scheme is sent.
					request.removeHeaders("Authorization");
					// Create a new AuthScheme
					authState.setAuthScheme(authFactory.newInstance(request.getParams()));
					authState.setCredentials(credentials);
				}
			}
		}
	}
}
