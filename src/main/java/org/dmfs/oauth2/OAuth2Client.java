package org.dmfs.oauth2;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.dmfs.oauth2.exceptions.OAuthException;
import org.dmfs.oauth2.flows.AuthorizationCode;
import org.dmfs.oauth2.flows.AuthorizationRequest;
import org.dmfs.oauth2.requests.HttpResponseParser;
import org.dmfs.oauth2.requests.TokenRequest;
import org.dmfs.oauth2.ssl.SslSocketFactory;

/**
 * The token response is fetched lazily once and cached. Only requestToken replaces it, and
 * authorize leaves the cached tokens as they are.
 */
public final class OAuth2Client
{

	private final ClientCredentials credentials;

	private final EndpointProvider endpoints;

	private JsonValues tokens;

	private AuthorizationCode flow;

	private HttpHost proxy;

	private String scope;

	private String redirectUri;


	public OAuth2Client(URI authUri, ClientCredentials credentials, EndpointProvider endpoints)
	{
		// The auth URI must use the "oauth2" scheme. Only its "scope" fragment parameter is
		// used, e.g. "#scope=calendar" gives "calendar", and a missing one gives null.
		if (!"oauth2".equals(authUri.getScheme()))
		{
			throw new IllegalArgumentException("illegal scheme " + authUri.getScheme() + " in " + authUri.toASCIIString());
		}
		// reference is a uri that describes the oauth client using different fragments,
		// this allows us to store the scopes in the uri

		// only the scope is read
		FragmentParameters fragment = new FragmentParameters(authUri);
		scope = fragment.getParameter("scope");
		this.credentials = credentials;
		this.endpoints = endpoints;

	}


	/**
	 * Execute the HTTP Request and apply the JSON parser
	 */
	private JsonValues executeRequest(HttpResponseParser httpRequest)
	{
		try
		{
			X509TrustManager trustManager = null;
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			try
			{
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				// A null KeyStore initialises the factory with the platform's default trust
				// anchors. The first X509TrustManager found is used.
				tmf.init((KeyStore) null);

				for (TrustManager tm : tmf.getTrustManagers())
				{
					if (tm instanceof X509TrustManager)
					{
						trustManager = (X509TrustManager) tm;
						break;
					}
				}
				if (trustManager == null)
				{
					throw new NoSuchAlgorithmException("no X509TrustManager found");
				}
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new IOException("can not instantiate truststore ", e);
			}
			catch (KeyStoreException e)
			{
				throw new IOException("can not instantiate truststore ", e);
			}

			SslSocketFactory sf = new SslSocketFactory(trustManager);
			HttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			// 30 second read and connect timeouts. A new client is built for each request, so
			// setProxy applies to every later request.
			HttpConnectionParams.setSoTimeout(params, 30000);
			HttpConnectionParams.setConnectionTimeout(params, 30000);

			// register our socket factory for https
			client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, 443));

			if (proxy != null)
			{
				ConnRouteParams.setDefaultProxy(params, proxy);
			}

			try
			{
				return HttpResponseParser.parseResponse(client.execute(httpRequest));
			}
			finally
			{
				client.getConnectionManager().shutdown();
			}
		}
		catch (Throwable t)
		{
			// rethrow checked exceptions without declaring them
			throw raiseException(t);
		}
	}


	/**
	 * The cast to T is unchecked and erased, so checked exceptions such as IOException escape
	 * undeclared. This method never returns normally.
	 */
	private static <T extends Throwable> RuntimeException raiseException(Throwable thrown) throws T
	{
		throw (T) thrown;
	}


	public String getRedirectUri()
	{
		return redirectUri;
	}


	public void setRedirectUri(String redirectUri)
	{
		this.redirectUri = redirectUri;
	}


	public void setProxy(HttpHost proxy)
	{
		this.proxy = proxy;
	}


	public void authorize()
	{
		authorize(redirectUri);
	}


	/**
	 * Make the OAuth client authorize. After this you can use {@link #getAccessToken()}.
	 */
	public void authorize(String redirectUri)
	{
		// This only builds the flow, with no network traffic. The token request happens on the
		// first token getter.
		AuthorizationRequest request = new AuthorizationRequest(credentials, scope, endpoints);
		request.setRedirectUri(redirectUri);
		flow = request;
		this.redirectUri = redirectUri;
	}


	/**
	 * @return The refresh token.
	 * @throws OAuthException
	 */
	public String getRefreshToken() throws IOException, OAuthException
	{
		if (tokens == null)
		{
			// Requires authorize() first, because flow is null until then.
			tokens = executeRequest(flow.createTokenRequest());
		}

		return tokens.getString("refresh_token");
	}


	/**
	 * Read an authorization value from the flow's authorization, e.g. the Authorization for an HTTP request. Must be called after the the authorize methods has
	 * been called
	 */
	public String getAuthorizationValue(String key) throws OAuthException
	{
		return flow.getAuthorizationValue(key);
	}


	/**
	 * @return The access token.
	 * @throws OAuthException
	 */
	public String getAccessToken() throws IOException, OAuthException
	{
		if (tokens == null)
		{
			tokens = executeRequest(flow.createTokenRequest());
		}

		return tokens.getString("access_token");
	}


	public void requestToken(String refreshToken) throws IOException, OAuthException
	{
		// Always fetches again. The stored redirect URI is sent only for one specific token
		// endpoint host and is null otherwise.
		tokens = executeRequest(new TokenRequest(endpoints.getTokenEndpoint(), refreshToken, credentials, scope,
				"api.login.yahoo.com".equals(endpoints.getTokenEndpoint().getHost()) ? redirectUri : null));
	}


	/**
	 * Returns the number of seconds until the received access token expires.
	 * 
	 * @throws OAuthException
	 */
	public long getExpiresIn() throws IOException, OAuthException
	{
		if (tokens == null)
		{
			tokens = executeRequest(flow.createTokenRequest());
		}

		// expires_in is read as an int and widened to long.
		return tokens.getInt("expires_in");
	}

}
