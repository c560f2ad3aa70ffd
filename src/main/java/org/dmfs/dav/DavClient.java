package org.dmfs.dav;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthParams;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.dmfs.android.authenticator.auth.HttpClientConfigurator;
import org.dmfs.davxml.ParserProvider;
import org.dmfs.http.GzipResponseInterceptor;
import org.dmfs.dav.exceptions.ReadOnlyException;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.dav.requests.DavRequest;
import org.dmfs.dav.requests.GetRequest;
import org.dmfs.dav.requests.PropfindRequest;
import org.dmfs.dav.multistatus.CurrentUserPrincipalProperty;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.EtagProperty;
import org.dmfs.dav.multistatus.PrivilegeProperty;
import org.dmfs.dav.multistatus.ResourceTypeProperty;
import org.dmfs.dav.multistatus.TextProperty;
import org.dmfs.log.Log2;
import org.dmfs.lookup.Resolver;
import org.dmfs.util.Strings;

/**
 * A client for WebDAV servers.<br>
 * <br>
 * An instance of this class should be used from one thread only.
 *
 */
public abstract class DavClient
{
	/**
	 * provider for Dav Responses
	 */
	protected ParserProvider davSession;

	/**
	 * The base URI used for all requests. The path is supposed to end with a '/'
	 */
	protected URI baseUri;

	/**
	 * a list of URIs that were already followed due to redirection. Used to detect loops in the server response chain. It's cleared after each response that is
	 * not a redirect.
	 */
	private final Set redirectedUrls = new HashSet();


	/**
	 * counter for tracking nested redirects to prevent loop attacks
	 */
	private int redirectCount = 5;


	/**
	 * Cache of the results of {@link #isPrincipal(String)}, keyed by base URI.
	 */
	protected final Map principalCache = new HashMap();

	protected final Map userCache = new HashMap();

	/**
	 * List of principals of this client.
	 */
	protected List principals = new ArrayList();

	/**
	 * the context shared by all requests of this client
	 */
	private final HttpContext httpContext;

	/**
	 * the Apache client
	 */
	protected final DefaultHttpClient httpClient;
	private long lastRequestTime = 0;

	// parameters to limit the connection rate
	private long minRequestInterval = 0;

	String extraPropertyName = null;
	String extraPropertyNamespace = null;
	String displayName = null;

	HttpRequestInterceptor requestInterceptor = new GzipRequestInterceptor(this);
	HttpResponseInterceptor responseInterceptor = new GzipResponseInterceptor();
	HttpResponseInterceptor mobileMeInterceptor = new MobileMeAuthInterceptor(this);

	private KeyStoreManager trustManager;

	private HttpParams httpParams;

	private HttpRequestInterceptor authInterceptor;
	private boolean preemptiveAuth = false;
	protected String newSyncToken = null;

	protected boolean writable = true;


	/**
	 * Create a new client to access a WebDAV service.
	 *
	 * @param baseUrl
	 *            the base Url
	 */
	public DavClient(String baseUrl)
	{
		httpContext = new BasicHttpContext();

		SchemeRegistry registry = new SchemeRegistry();
		try
		{
			trustManager = new KeyStoreManager(null);
			TlsSocketFactory verifyingFactory = new TlsSocketFactory(trustManager);
			registry.register(new Scheme("https", verifyingFactory, 443));
		}
		catch (NoSuchAlgorithmException e)
		{
			// https is not registered in this case
		}
		catch (KeyStoreException e)
		{
			// https is not registered in this case
		}

		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		httpParams = new BasicHttpParams();

		SingleClientConnManager connectionManager = new HostKeepingConnManager(httpParams, registry);
		httpClient = new DefaultHttpClient(connectionManager, httpParams);

		HttpConnectionParams.setSoTimeout(httpParams, 60000);
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		AuthParams.setCredentialCharset(httpParams, "UTF-8");

		if (!baseUrl.endsWith("/"))
		{
			baseUrl += '/';
		}

		baseUri = URI.create(baseUrl);

		httpClient.setRedirectHandler(new NoRedirectHandler(this));

		// prepare auth schemes providers
		AuthSchemeRegistry authRegistry = new AuthSchemeRegistry();

		authRegistry.register(AuthPolicy.BASIC, new BasicSchemeFactory());
		authRegistry.register(AuthPolicy.DIGEST, new DigestSchemeFactory());

		// install gzip encoder if this is not a godaddy server
		if (!baseUri.getHost().endsWith("secureserver.net"))
		{
			httpClient.addRequestInterceptor(requestInterceptor);
			httpClient.addResponseInterceptor(responseInterceptor);
		}

		// install interceptor to work around broken mobileMe protocol implementation
		httpClient.addResponseInterceptor(mobileMeInterceptor);

		httpClient.setAuthSchemes(authRegistry);

		// limit the connection rate for any DavClient pointing to an URI in the domain yahoo.com
		if (baseUri.getHost().endsWith("yahoo.com"))
		{
			minRequestInterval = 2800;
			lastRequestTime = SystemClock.elapsedRealtime();
			Log2.info("org.dmfs.dav.Dav", "enabling connection rate limiting for Yahoo");
			// also use preemptive authentication
			setPreemptiveAuth(true);
		}

		davSession = new ParserProvider(new DavRequestHandler());
	}


	static final Set idempotentMethods = Strings.asSet(new String[] { "OPTIONS", "HEAD", "DELETE", "PUT" });


	/**
	 * Executes a request. The connection rate is limited if required and the request is retried up to three times on connection errors.
	 *
	 * @param httpRequest
	 *            the original request.
	 * @return the response
	 */
	private HttpResponse performRequest(DavRequest httpRequest) throws IOException
	{
		int retries;
		retries = 3;

		while (true)
		{
			// first we optionally limit rates to those, which are known to be evil.
			if (minRequestInterval > 0)
			{
				if (minRequestInterval > 0 && lastRequestTime != 0)
				{
					// we are to limit requests
					long currentTime = SystemClock.elapsedRealtime();
					long waited = currentTime - lastRequestTime;
					if (waited < minRequestInterval)
					{
						Log2.info("org.dmfs.dav.Dav", "limiting connection rate!");
						SystemClock.sleep(minRequestInterval - waited);
					}
				}
				lastRequestTime = SystemClock.elapsedRealtime();
			}

			try
			{
				// clear the cookie store before every request
				httpClient.getCookieStore().clear();
				return httpClient.execute(httpRequest, httpContext);
			}
			catch (ConnectTimeoutException e)
			{
				if (retries-- > 1)
				{
					Log2.errorWithThrowable("org.dmfs.dav.Dav", "connection error - trying again", e);
				}
				else
				{
					throw e;
				}
			}
			catch (SocketTimeoutException e)
			{
				if (retries-- > 1)
				{
					Log2.errorWithThrowable("org.dmfs.dav.Dav", "connection error - trying again", e);
				}
				else
				{
					throw e;
				}
			}
			catch (SocketException e)
			{
				if (retries-- > 1)
				{
					Log2.errorWithThrowable("org.dmfs.dav.Dav", "connection error - trying again", e);
				}
				else
				{
					Log2.errorWithThrowable("org.dmfs.dav.Dav", "socket exception", e);
					throw e;
				}
			}
			catch (UnknownHostException e)
			{
				if (retries-- > 1)
				{
					Log2.errorWithThrowable("org.dmfs.dav.Dav", "connection error - trying again", e);
				}
				else
				{
					throw e;
				}
			}
			catch (CertificateMismatchException e)
			{
				throw e;
			}
			catch (SSLHandshakeException e)
			{
				if (retries-- > 1)
				{
					if (!(e.getCause() instanceof CertificateException))
					{
						// not a certificate problem
						Scheme httpsScheme = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https");
						if (httpsScheme != null)
						{
							SocketFactory factory = httpsScheme.getSocketFactory();
							if (factory instanceof TlsSocketFactory)
							{
								// reset the factory before trying again
								((TlsSocketFactory) factory).reset();
							}
						}
					}
					Log2.errorWithThrowable("org.dmfs.dav.Dav", "connection error - trying again", e);
				}
				else
				{
					Log2.errorWithThrowable("org.dmfs.dav.Dav", "SSL Error", e);
					throw e;
				}
			}
			catch (SSLProtocolException e)
			{
				if (retries-- > 1)
				{
					if (!(e.getCause() instanceof CertificateException))
					{
						// not a certificate problem
						Scheme httpsScheme = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https");
						if (httpsScheme != null)
						{
							SocketFactory factory = httpsScheme.getSocketFactory();
							if (factory instanceof TlsSocketFactory)
							{
								// reset the factory before trying again
								((TlsSocketFactory) factory).reset();
							}
						}
					}
					Log2.errorWithThrowable("org.dmfs.dav.Dav", "connection error - trying again", e);
				}
				else
				{
					Log2.errorWithThrowable("org.dmfs.dav.Dav", "SSL Error 2", e);
					throw e;
				}
			}
			catch (SSLException e)
			{
				if (retries <= 1 || e.getCause() instanceof CertificateException)
				{
					Log2.errorWithThrowable("org.dmfs.dav.Dav", "SSL Error 3", e);
					throw e;
				}

				if (retries < 3)
				{
					// not the first attempt, reset the factory before trying again
					Scheme httpsScheme = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https");
					if (httpsScheme != null)
					{
						SocketFactory factory = httpsScheme.getSocketFactory();
						if (factory instanceof TlsSocketFactory)
						{
							((TlsSocketFactory) factory).reset();
						}
					}
				}
				Log2.errorWithThrowable("org.dmfs.dav.Dav", "connection error - trying again", e);
				retries--;
			}
			catch (IOException e)
			{
				if (retries-- > 1)
				{
					Log2.errorWithThrowable("org.dmfs.dav.Dav", "connection error - trying again", e);
				}
				else
				{
					throw e;
				}
			}
		}
	}


	public static void init()
	{
	}


	/**
	 * Sets the socket timeout in seconds. Defaults to 60 seconds
	 *
	 * @param seconds
	 *            the new timeout value in seconds.
	 */
	public final void setSocketTimeout(int seconds)
	{
		if (seconds > 0 && seconds < 10000)
		{
			HttpConnectionParams.setSoTimeout(httpParams, seconds * 1000);
		}
		else
		{
			Log2.info("org.dmfs.dav.Dav", "ignoring new socket timeout value: " + seconds);
		}
	}


	/**
	 * Sets the name and namespace of an additional property that is requested while searching principals.
	 *
	 * @param name
	 *            The property name.
	 * @param namespace
	 *            The property namespace.
	 */
	public final void setExtraProperty(String name, String namespace)
	{
		extraPropertyName = name;
		extraPropertyNamespace = namespace;
	}


	/**
	 * Sets a User Agent string. If the tokenResolver is not <code>null</code>, a placeholder in the form of {name} will be replaced by the value the
	 * tokenResolver returns for name. Placeholders the tokenResolver can't resolve are kept. "{}" is replaced by "{".<br>
	 * If the tokenResolver is <code>null</code>, the string is used as it is.
	 *
	 * @param userAgent
	 *            the String which should be sent as UserAgent Header.
	 * @param tokenResolver
	 *            a {@link Resolver} which can resolve the tokens
	 */
	public final void setUserAgent(String userAgent, Resolver tokenResolver)
	{
		HttpParams params = httpClient.getParams();
		if (userAgent != null && tokenResolver != null)
		{
			// replace the tokens
			if (tokenResolver != null && userAgent != null)
			{
				// pre-allocate StringBuilder capacity with some spare capacity to accommodate the replacements
				StringBuilder builder = new StringBuilder(userAgent.length() + 64);

				int pos = 0;
				while (true)
				{
					// find the next '{'
					int start = userAgent.indexOf('{', pos);
					if (start < 0)
					{
						// no more of the above, copy the remaining string to the buffer
						userAgent = builder.append(userAgent.substring(pos)).toString();
						break;
					}

					// copy that part of the user agent, which contains no token
					builder.append(userAgent.substring(pos, start));

					// if the '{' is the last char there is no chance we can find a closing '}'
					if (start != userAgent.length() - 1)
					{
						// check if the next char is a closing parenthesis
						if (userAgent.charAt(start + 1) == '}')
						{
							// it's not actually a token, the parenthesis escaped
							builder.append('{');

							// consume both chars and continue
							pos = start + 2;
							continue;
						}

						// find the closing parenthesis
						pos = userAgent.indexOf('}', start + 1);
						if (pos < 0)
						{
							throw new IllegalArgumentException("invalid token string '" + userAgent + "'");
						}

						// extract the token name
						String token = userAgent.substring(start + 1, pos);

						// resolve the token
						String value = tokenResolver.resolve(token);

						// if there's a token value, use that otherwise keep the token
						if (value != null)
						{
							builder.append(value);
						}
						else
						{
							builder.append('{').append(token).append('}');
						}

						// continue after the token
						pos = pos + 1;
					}
					else
					{
						// the trailing '{' is not a token, append it and complete the string
						pos = start;
						userAgent = builder.append(userAgent.substring(pos)).toString();
						break;
					}
				}
			}
		}
		HttpProtocolParams.setUserAgent(params, userAgent);
	}


	/**
	 * Sends an extra header with every request. The header is given as "Name: value"; placeholders in the value like {name} are replaced by the values the
	 * tokenResolver returns for them, placeholders it can't resolve are kept.
	 * 
	 * @param header
	 *            the header line.
	 * @param tokenResolver
	 *            a {@link Resolver} which can resolve the tokens or <code>null</code>
	 */
	public final void setExtraHeader(String header, final Resolver tokenResolver)
	{
		int colon = header.indexOf(':');
		final String name = header.substring(0, colon).trim();
		Matcher tokens = Pattern.compile("\\{([^}]*)\\}").matcher(header.substring(colon + 1).trim());
		StringBuffer value = new StringBuffer();
		while (tokens.find())
		{
			String resolved = tokenResolver == null ? null : tokenResolver.resolve(tokens.group(1));
			tokens.appendReplacement(value, Matcher.quoteReplacement(resolved != null ? resolved : tokens.group()));
		}
		final String headerValue = tokens.appendTail(value).toString();
		httpClient.addRequestInterceptor(new HttpRequestInterceptor()
		{
			@Override
			public void process(HttpRequest request, HttpContext context)
			{
				request.setHeader(name, headerValue);
			}
		});
	}


	/**
	 * Set the keystore to use when checking certificates for https request
	 *
	 * @param keyStore
	 *            the key store
	 */
	public final void setKeyStore(KeyStore keyStore)
	{
		SchemeRegistry registry = httpClient.getConnectionManager().getSchemeRegistry();
		SocketFactory scheme = registry.getScheme("https").getSocketFactory();
		if (scheme instanceof TlsSocketFactory)
		{
			try
			{
				((TlsSocketFactory) scheme).setTrustStore(keyStore);
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (KeyStoreException e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Add a trusted certificate manually.
	 *
	 * @param certificate
	 *            the certificate objects of the certificates to add
	 */
	public final void addTrustedCertificate(X509Certificate certificate)
	{
		Scheme httpsScheme = httpClient.getConnectionManager().getSchemeRegistry().get("https");
		if (httpsScheme != null)
		{
			((TlsSocketFactory) httpsScheme.getSocketFactory()).getTrustManager().addTrustedCertificate(certificate);
		}
	}


	/**
	 * Set a {@link HttpHost} to be used as proxy to connect to the WebDAV service.
	 *
	 * @param proxy
	 *            the proxy
	 */
	public final void setProxy(HttpHost proxy)
	{
		if (proxy != null)
		{
			Log2.info("org.dmfs.dav.Dav", "using proxy: " + proxy.getHostName() + ":" + proxy.getPort());
		}
		ConnRouteParams.setDefaultProxy(httpParams, proxy);
	}


	/**
	 * Sets (or removes) a preemptive {@link AuthScheme}
	 */
	public final void setAuthSchemeFactory(AuthSchemeFactory authFactory, boolean preemptive)
	{

		httpClient.removeRequestInterceptorByClass(AuthHeaderInterceptor.class);
		authInterceptor = authFactory != null ? new AuthHeaderInterceptor(authFactory) : null;
		setPreemptiveAuth(preemptive && authFactory != null);
	}


	/**
	 * Sets the {@link X509HostnameVerifier} this DavClient uses when connecting to WebDAV resources.
	 *
	 * @param verifier
	 *            a custom hostname verifier.
	 */
	public final void setHostnameVerifier(X509HostnameVerifier verifier)
	{
		SchemeRegistry registry = httpClient.getConnectionManager().getSchemeRegistry();
		SocketFactory scheme = registry.getScheme("https").getSocketFactory();
		if (scheme instanceof TlsSocketFactory)
		{
			((TlsSocketFactory) scheme).setHostnameVerifier(verifier);
		}
	}


	/**
	 * Apply a {@link HttpClientConfigurator}.
	 *
	 * @param configurator
	 *            the configurator
	 */
	public final void configure(HttpClientConfigurator configurator)
	{
		configurator.configure(httpClient);
	}


	public final void setStrictSsl(boolean strict)
	{
		SchemeRegistry registry = httpClient.getConnectionManager().getSchemeRegistry();
		SocketFactory scheme = registry.getScheme("https").getSocketFactory();
		if (scheme instanceof TlsSocketFactory)
		{
			((TlsSocketFactory) scheme).setStrictValidation(strict);
		}
	}


	/**
	 * Executes a {@link DavRequest}.
	 *
	 * @param request
	 *            the request
	 * @return if the request succeeded. The request might expose additional state information.
	 *
	 */
	public final boolean execute(DavRequest request) throws IOException
	{
		if (writable || request.isSafe())
		{
			redirectCount = 5;
			redirectedUrls.clear();
			while (true)
			{
				HttpResponse response = performRequest(request);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED && !response.getStatusLine().getReasonPhrase().contains("Not Found"))
				{
					HttpEntity entity = response.getEntity();
					if (entity != null)
					{
						entity.consumeContent();
					}
					throw new UnauthorizedException();
				}

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED && !preemptiveAuth)
				{
					HttpEntity entity = response.getEntity();
					if (entity != null)
					{
						entity.consumeContent();
					}

					Log2.error("org.dmfs.dav.Dav", "CommuniGate Pro authentication Bug triggered - using preemptive authentication");
					// use preemptive authorization and try again
					setPreemptiveAuth(true);
					if (!preemptiveAuth)
					{
						return false;
					}
					continue;
				}

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED && preemptiveAuth)
				{
					HttpEntity entity = response.getEntity();
					if (entity != null)
					{
						entity.consumeContent();
					}
					return false;
				}

				// check for Redirects
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY || response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY
						|| response.getStatusLine().getStatusCode() == HttpStatus.SC_SEE_OTHER
						|| response.getStatusLine().getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT)
				{
					HttpEntity entity = response.getEntity();
					if (entity != null)
					{
						entity.consumeContent();
					}
					if (redirectCount-- > 0)
					{
						String target = response.getFirstHeader("Location").getValue();
						if (redirectedUrls.contains(target))
						{
							throw new ClientProtocolException("redirect loop detected");
						}
						redirectedUrls.add(target);
						request.setURI(request.getURI().resolve(target));
						Log2.verbose("org.dmfs.dav.Dav", "following redirect to " + request.getURI().toString());
						continue;
					}
					else
					{
						// too many redirects
						throw new ClientProtocolException("too many redirects");
					}
				}
				else
				{
					// clear the redirect counter and the followed redirects
					redirectCount = 5;
					redirectedUrls.clear();
				}
				return request.handleResponse(response);
			}
		}
		else
		{
			throw new ReadOnlyException("dav client is set to read only");
		}
	}


	/**
	 * Tries to find the principals of the current user.
	 *
	 * @param paths
	 * 			paths to try or <code>null</code> for all default paths
	 *
	 * @return the principal URLs found at the first path that returned any. Most servers return only one {@link CurrentUserPrincipalProperty}, thus the result
	 *         will probably have only one entry. Null is returned if no principal was found at any of the paths.
	 */
	public final Set findPrincipals(List paths) throws IOException
	{
		if (paths == null)
		{
			paths = Arrays.asList(defaultPaths);
		}

		for (String path : (List<String>) paths)
		{
			try
			{
				PropfindRequest propFindRequest = new PropfindRequest(baseUri.resolve(path));

				Log2.verbose("org.dmfs.dav.Dav", "get principal " + path);

				propFindRequest.setDepth(0);

				CurrentUserPrincipalProperty currentUserPrincipal = (CurrentUserPrincipalProperty) DavProperty.create(CurrentUserPrincipalProperty.propertyName(), "DAV:");

				propFindRequest.addProperty(currentUserPrincipal);
				propFindRequest.addProperty((ResourceTypeProperty) DavProperty.create(ResourceTypeProperty.propertyName(), "DAV:"));

				// request the additional property if one has been set
				if (!TextUtils.isEmpty(extraPropertyName) && !TextUtils.isEmpty(extraPropertyNamespace))
				{
					propFindRequest.addProperty((TextProperty) DavProperty.create(extraPropertyName, extraPropertyNamespace));
				}

				Set principalSet = new HashSet();
				propFindRequest.setHandler(new PrincipalCollector(this, principalSet));
				if (execute(propFindRequest))
				{
					// check if we were unauthenticated
					if (currentUserPrincipal.isUnauthenticated())
					{
						Log2.info("org.dmfs.dav.Dav", "got 'unauthenticated' response, trying preemptive authentication");
						// try again with preemptive authentication
						setPreemptiveAuth(true);
						if (!execute(propFindRequest) && !currentUserPrincipal.isUnauthenticated())
						{
							principalSet = null;
						}
					}
				}
				else
				{
					Log2.verbose("org.dmfs.dav.Dav", "could not locate current user principal at " + path);
					principalSet = null;
				}

				if (principalSet != null && principalSet.size() > 0)
				{
					principals.clear();
					principals.addAll(principalSet);
					return principalSet;
				}
			}
			catch (NoHttpResponseException e)
			{
				// try the next path
			}
		}

		return null; // no principal
	}


	/**
	 * Set the credentials to use for this {@link DavClient}.
	 *
	 * @param userName
	 *            the user name
	 * @param password
	 *            the password
	 */
	public final void setCredentials(String userName, String password)
	{
		CredentialsProvider credentialsProvider;
		credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(userName, password));
		httpClient.setCredentialsProvider(credentialsProvider);
	}


	/**
	 * The default paths to search for principals.
	 */
	protected static final String[] defaultPaths = new String[] {
	/* properly configured CardDAV server */
	"/.well-known/carddav/",
	"/",
	/* SOGo */
	"/SOGo/dav/",
	"/groupdav.php/",
	/* properly configured CalDAV server */
	"/.well-known/caldav/", "/dav/"

	};


	/**
	 * Enabled or disabled preemptive authentication.
	 *
	 * @param enable
	 *            should we preemptively authenticate?
	 */
	public final void setPreemptiveAuth(boolean enable)
	{
		if (enable != preemptiveAuth)
		{
			if (enable && authInterceptor != null)
			{
				httpClient.addRequestInterceptor(authInterceptor, 0);
				preemptiveAuth = true;
				Log2.info("org.dmfs.dav.Dav", "enabling preemptive Authentication");
			}
			else if (!enable)
			{
				httpClient.removeRequestInterceptorByClass(AuthHeaderInterceptor.class);
				preemptiveAuth = false;
			}
		}
	}


	/**
	 * Check if the given href is contained in the property set retrieved from the {@code baseUri}. The result per base URI is cached.
	 *
	 * @param href
	 *            the href to look for
	 * @return {@code true} if href is contained, {@code false} otherwise
	 */
	public boolean isPrincipal(String href) throws IOException
	{
		String baseString = baseUri.resolve("").toString();
		if (principalCache.containsKey(baseString))
		{
			// we've checked this URL before, use the cached result
			return ((Set) principalCache.get(baseString)).contains(href);
		}

		PropfindRequest propFindRequest = new PropfindRequest(baseString);

		propFindRequest.setDepth(0);

		PrivilegeProperty p = (PrivilegeProperty) DavProperty.create(PrivilegeProperty.propertyName());

		propFindRequest.addProperty(p);

		if (execute(propFindRequest))
		{
			Set set = p.getPrivileges();
			principalCache.put(baseString, set);
			return set.contains(href);
		}
		else
		{
			return false;
		}
	}


	/**
	 * Get the ETag for the resource at a path.
	 *
	 * @param href
	 *            the resources path
	 * @return the resource's ETag or {@code null} if if couldn't be obtained.
	 */
	public final String getEtag(String href) throws IOException
	{
		PropfindRequest propFindRequest = new PropfindRequest(baseUri.resolve(href));

		EtagProperty etag = new EtagProperty();

		propFindRequest.setDepth(0);
		propFindRequest.addProperty(etag);

		if (execute(propFindRequest))
		{
			return etag.getValue();
		}
		else
		{
			return null;
		}
	}


	/**
	 * Fetch the data at a path.<br>
	 * Note: the maximum supported data size is 2^31-1 bytes.
	 *
	 * @param href
	 *            the path to the resource.
	 *
	 * @return the data or {@code null} if it could not be obtained.
	 */
	public final byte[] getContent(String href) throws IOException
	{
		GetRequest getRequest = new GetRequest(baseUri.resolve(href));

		if (execute(getRequest))
		{
			HttpEntity entity = getRequest.getEntity();
			if (entity != null)
			{

				InputStream in = entity.getContent();
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				byte[] data = new byte[16384];

				int len;
				try
				{
					while (true)
					{
						len = in.read(data, 0, data.length);
						if (len == -1)
						{
							break;
						}
						out.write(data, 0, len);
					}

					out.flush();
				}
				finally
				{
					in.close();
				}

				return out.toByteArray();
			}
		}
		return null;
	}


	public final void setReadOnly()
	{
		writable = false;
	}


	/**
	 * Get the name of the scheme used for authentication with the server. This may be {@code null}.
	 *
	 * @return a String with the auth scheme name or {@code null}
	 */
	public final String getAuthScheme()
	{
		AuthState authState = (AuthState) httpContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
		if (authState != null)
		{
			AuthScheme authScheme = authState.getAuthScheme();
			if (authScheme != null)
			{
				return authScheme.getSchemeName();
			}
		}

		return null;
	}


	/**
	 * Get the display name of this client, as retrieved from the server while searching the principals.
	 *
	 * @return the display name or {@code null} if there is no display name.
	 */
	public final String getDisplayName()
	{
		return displayName;
	}


	/**
	 * Get all principals this client *might* be used for. This list might contain unrelated or useless principals, so it has to be filtered properly before use.
	 *
	 * @return a {@link List} <{@link String}> with all principals.
	 */
	public final List getPrincipals()
	{
		return principals;
	}


	/**
	 * Fetches the display name via WebDAV request.
	 *
	 * @return the display name or {@code null} if the request failed.
	 */
	public final String fetchDisplayName() throws IOException
	{
		PropfindRequest propFindRequest = new PropfindRequest(baseUri);

		TextProperty displayname = new TextProperty("displayname");

		propFindRequest.setDepth(0);
		propFindRequest.addProperty(displayname);

		if (execute(propFindRequest))
		{
			return displayname.getValue();
		}
		else
		{
			return null;
		}
	}


	public final String getNewSyncToken()
	{
		return newSyncToken;
	}


	public final void shutdown()
	{
		httpClient.getConnectionManager().shutdown();
	}
}
