package org.dmfs.http;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.params.AuthParams;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.dmfs.lookup.Resolver;
import org.dmfs.http.ssl.ResettableSslSocketFactory;

/**
 * <p>
 * Fluent API to build up a {@link HttpExecutor}. It takes care to create the underlying {@link org.apache.http.client.HttpClient} with all its default and
 * custom parameters first.
 *
 */
public final class HttpClientBuilder
{
	/**
	 * The http methods for which the default interceptor doesn't add an accept-encoding header.
	 */
	private final static String[] unsafeMethods = { "OPTIONS", "HEAD", "DELETE", "PUT" };

	/**
	 * The default {@link AcceptEncodingInterceptor} that sets the accept-encoding header to "gzip" for all but the methods above.
	 */
	private final static AcceptEncodingInterceptor defaultInterceptor = new AcceptEncodingInterceptor(unsafeMethods);

	/**
	 * The {@link GzipResponseInterceptor}.
	 */
	private final static GzipResponseInterceptor responseInterceptor = new GzipResponseInterceptor();

	private KeyStore trustStore;
	private X509HostnameVerifier hostnameVerifier;
	private String userAgent;
	private Resolver userAgentResolver;

	/**
	 * If <code>true</code> we reset the SSL session in case of an SSL error.
	 */
	private boolean resetSslSessionOnError = false;

	/**
	 * If <code>true</code> use auth factory for authentication.
	 */
	private boolean useAuth = false;
	/**
	 * Auth factory to use for authentication.
	 */
	private AuthSchemeFactory authSchemeFactory = null;
	/**
	 * Socket timeout in ms.
	 */
	private int socketTimeout = 30 * 1000;
	/**
	 * Connection timeout in ms.
	 */
	private int connectTimeout = 30 * 1000;
	/**
	 * Proxy to use, if any
	 */
	private HttpHost proxy;
	/**
	 * Client certificate used to authenticate the client.
	 */
	private X509Certificate clientCertificate;

	/**
	 * Set to <code>true</code> to enable gzip compression.
	 */
	private boolean acceptGzip;

	/**
	 * The methods for which no accept-encoding header is added, <code>null</code> to use the default ones.
	 */
	private String[] gzipExcludedMethods;


	/**
	 * Resolve all tokens (strings in curly braces) in the template using the given {@link Resolver}.
	 * Any tokens that are resolved as <code>null</code> are <b>not</b> replaced, other tokens are replaced by the result of {@link Resolver#resolve(String)}
	 * if the {@link Resolver} is not <code>null</code>. Otherwise no tokens are replaced. A "{}" is replaced by a single "{".
	 */
	private static String resolveTokens(final String template, final Resolver resolver)
	{
		// A null resolver returns the template untouched, and "{}" is then not collapsed either.
		// Example with a resolver mapping "x" to "1": "a{x}b{}c" gives "a1b{c".
		if (resolver != null)
		{
			int len = template.length();
			// The extra 64 is only initial capacity for values longer than their tokens.
			StringBuilder result = new StringBuilder(len + 64);
			int start = 0;
			int open;
			int end;
			while ((open = template.indexOf('{', start)) >= 0)
			{
				result.append(template.substring(start, open));
				// A '{' as the last char is kept literally by the final append below.
				if (open == len - 1)
				{
					start = open;
					break;
				}
				if (template.charAt(open + 1) == '}')
				{
					// just append a "{" and move on
					result.append('{');
					start = open + 2;
					continue;
				}
				// The token ends at the first '}', so "{a{b}" asks the resolver for "a{b". An
				// unclosed brace throws IllegalArgumentException.
				end = template.indexOf('}', open + 1);

				if (end < 0)
				{
					throw new IllegalArgumentException("invalid token string '" + template + "'");
				}

				String token = template.substring(open + 1, end);
				String value = resolver.resolve(token);
				if (value != null)
				{
					result.append(value);
				}
				else
				{
					// a token cannot be resolved, so simply leave it untouched
					result.append('{');
					result.append(token);
					result.append('}');
				}
				// Scanning continues after the closing brace, so resolved values are never scanned
				// for tokens again.
				start = end + 1;
			}
			result.append(template.substring(start));
			return result.toString();
		}
		else
		{
			return template;
		}
	}


	/**
	 * Don't reset the SSL session in case of an SSL error.
	 * 
	 * @return This {@link HttpClientBuilder}.
	 */
	public final HttpClientBuilder disableSslResetSslSession()
	{
		resetSslSessionOnError = false;

		return this;
	}


	/**
	 * Set the user-agent to use. Tokens in the given userAgent string are not resolved.
	 * 
	 * @param userAgent
	 *            The user-agent.
	 * @return This {@link HttpClientBuilder}.
	 */
	public final HttpClientBuilder setUserAgent(final String userAgent)
	{
		this.userAgent = userAgent;
		// Clearing the resolver makes build use this string verbatim.
		this.userAgentResolver = null;
		return this;
	}


	/**
	 * Build the {@link HttpExecutor} from the parameters collected so far.
	 * 
	 * @return The new {@link HttpExecutor}.
	 */
	public final HttpExecutor build() throws KeyStoreException, NoSuchAlgorithmException
	{
		ResettableSslSocketFactory socketFactory = new ResettableSslSocketFactory(trustStore);

		if (hostnameVerifier != null)
		{
			socketFactory.setHostnameVerifier(hostnameVerifier);
		}
		if (clientCertificate != null)
		{
			socketFactory.setClientCertificate(clientCertificate);
		}

		// register the default ports for https and http
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("https", socketFactory, 443));
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		BasicHttpParams params = new BasicHttpParams();

		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
		// Credentials are encoded as UTF-8 for authentication.
		AuthParams.setCredentialCharset(params, "UTF-8");

		if (proxy != null)
		{
			ConnRouteParams.setDefaultProxy(params, proxy);
		}

		if (userAgent != null)
		{
			// Tokens are resolved once, at build time, and not per request.
			HttpProtocolParams.setUserAgent(params, resolveTokens(userAgent, userAgentResolver));
		}

		// the connection manager is created with the params, so it uses the connection related settings
		DefaultHttpClient client = new DefaultHttpClient(new SingleClientConnManager(params, schemeRegistry), params);

		AuthSchemeRegistry authRegistry = client.getAuthSchemes();
		// replace Digest auth with our fixed MD5 version if supported by the platform
		if (authRegistry.getSchemeNames().contains("Digest"))
		{
			// Registering under the existing name replaces the stock Digest factory. This happens
			// only when the client already offers Digest.
			authRegistry.register("Digest", new Md5DigestSchemeFactory());
		}

		if (useAuth && authSchemeFactory != null)
		{
			// Index 0 places this interceptor ahead of the client's default request interceptors.
			client.addRequestInterceptor(new AuthInterceptor(authSchemeFactory), 0);
		}

		if (acceptGzip)
		{
			// The shared default interceptor is reused unless custom exclusions were given. Both
			// interceptors are added only when acceptGzip is set.
			client.addRequestInterceptor(gzipExcludedMethods == null ? defaultInterceptor : new AcceptEncodingInterceptor(gzipExcludedMethods));
			client.addResponseInterceptor(responseInterceptor);
		}

		// The flag is copied now, so changing the builder afterwards does not affect this
		// executor.
		return new HttpExecutor(client).setClearSslSessionOnError(resetSslSessionOnError);
	}
}
