package org.dmfs.android.authenticator.credentials;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Interceptor that preemptively sets Basic credentials if no auth scheme has been chosen yet.
 */
final class CredentialsInterceptor implements HttpRequestInterceptor
{
	/**
	 * Expects the auth state, credentials provider and target host in the context, as
	 * DefaultHttpClient sets them; a missing one throws NullPointerException.
	 */
	@Override
	public void process(HttpRequest request, HttpContext context)
	{
		AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
		CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
		HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

		// if not authenticated yet
		if (authState.getAuthScheme() == null)
		{
			// set auth scheme and creds with the credential provider
			Credentials creds = credsProvider.getCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()));
			// An already chosen scheme is kept. Without credentials for this host and port, the
			// request goes out unauthenticated.
			if (creds != null)
			{
				authState.setAuthScheme(new BasicScheme());
				authState.setCredentials(creds);
			}
		}
	}
}
