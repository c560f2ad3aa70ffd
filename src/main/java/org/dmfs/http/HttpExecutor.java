package org.dmfs.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.dmfs.ratelimit.RateLimiter;
import org.dmfs.http.ssl.AbortException;
import org.dmfs.http.ssl.ResettableSslSocketFactory;
import org.dmfs.http2.Request;
import org.dmfs.http2.Response;
import org.dmfs.http2.ResponseHandler;
import org.dmfs.http.error.HttpException;
import org.dmfs.http.error.MalformedResponseException;
import org.dmfs.http.error.RedirectException;
import org.dmfs.http.error.RequestException;
import org.dmfs.http.error.TransportException;

/**
 * Wraps a {@link HttpClient} and handles some issues that Android's {@link HttpClient} brings with it.
 * 
 */
public final class HttpExecutor
{

	/**
	 * Backend.
	 */
	private final HttpClient client;

	/**
	 * If <code>true</code> we reset the SSL session in case of an SSL error.
	 */
	private boolean clearSslSessionOnError = false;

	/**
	 * Set to <code>true</code> to allow unsafe request methods. Default is <code>false</code>.
	 */
	private boolean allowUnsafe = false;

	/**
	 * Our http context.
	 */
	private final HttpContext context;

	/**
	 * The {@link RateLimiter} if any.
	 */
	private RateLimiter requestThrottle;

	/**
	 * Maximum number of attempts to execute a request.
	 */
	private int maxRetries = 3;

	/**
	 * The maximum number of redirects to follow.
	 */
	private int maxRedirects = 5;


	/**
	 * Create an {@link HttpExecutor} that uses the given {@link HttpClient}.
	 * 
	 * @param client
	 *            The {@link HttpClient} to use.
	 */
	public HttpExecutor(HttpClient client)
	{
		this.client = client;
		// One context per executor, shared by every request it sends, so state kept in it carries
		// over between requests.
		this.context = new BasicHttpContext();
	}


	/**
	 * Execute the request, retrying on I/O errors.
	 */
	private HttpResponse executeWithRetry(HttpUriRequest request) throws IOException
	{
		// maxRetries counts attempts, not retries: with 3, the request is sent at most three
		// times. A value of 0 or less skips the loop and ends in the IllegalArgumentException
		// below.
		for (int retries = maxRetries; retries > 0; --retries)
		{
			try
			{
				try
				{
					// The throttle runs before every attempt, including retries.
					if (requestThrottle != null)
					{
						requestThrottle.throttle();
					}
				}
				catch (InterruptedException e)
				{
					// try anyway, but keep the interrupt status for the caller
					Thread.currentThread().interrupt();
				}
				// Exception order matters: the specific SSL exceptions are caught before
				// SSLException, and everything else before the generic IOException.
				HttpResponse response = client.execute(request, context);
				return response;
			}
			catch (ConnectTimeoutException e)
			{
				// timeout while connecting to the host, retry unless this was the last attempt
				if (retries <= 1)
				{
					throw e;
				}
			}
			catch (SocketTimeoutException e)
			{
				// socket timeout while talking to the host, retry unless this was the last attempt
				if (retries <= 1)
				{
					throw e;
				}
			}
			catch (SocketException e)
			{
				// general socket error, retry unless this was the last attempt
				if (retries <= 1)
				{
					throw e;
				}
			}
			catch (UnknownHostException e)
			{
				// DNS lookup failed, retry unless this was the last attempt
				if (retries <= 1)
				{
					throw e;
				}
			}
			catch (AbortException e)
			{
				// the request was aborted, don't retry
				throw e;
			}
			catch (SSLHandshakeException e)
			{
				// Handshake failures caused by a certificate problem are never retried.
				if (retries <= 1 || e.getCause() instanceof CertificateException)
				{
					throw e;
				}

				if (clearSslSessionOnError)
				{
					// reset the SSL session before retrying
					Scheme scheme = client.getConnectionManager().getSchemeRegistry().getScheme("https");
					if (scheme != null)
					{
						SocketFactory sockFac = scheme.getSocketFactory();
						if (sockFac instanceof ResettableSslSocketFactory)
						{
							((ResettableSslSocketFactory) sockFac).resetSession();
						}
					}
				}
			}
			catch (SSLProtocolException e)
			{
				if (retries <= 1)
				{
					throw e;
				}

				// Protocol errors caused by a certificate problem are rethrown at once, like the
				// handshake case.
				if (e.getCause() instanceof CertificateException)
				{
					throw e;
				}

				if (clearSslSessionOnError)
				{
					// reset the SSL session before retrying
					Scheme scheme = client.getConnectionManager().getSchemeRegistry().getScheme("https");
					if (scheme != null)
					{
						SocketFactory sockFac = scheme.getSocketFactory();
						if (sockFac instanceof ResettableSslSocketFactory)
						{
							((ResettableSslSocketFactory) sockFac).resetSession();
						}
					}
				}
			}
			catch (SSLException e)
			{
				if (retries <= 1)
				{
					throw e;
				}

				// certificate errors are not retried
				if (e.getCause() instanceof CertificateException)
				{
					throw e;
				}

				// reset the SSL session if this is not the first attempt
				if (retries < maxRetries)
				{
					// Unlike the two cases above, this reset ignores clearSslSessionOnError. With
					// maxRetries 3 it runs only after the second failed attempt.
					Scheme scheme = client.getConnectionManager().getSchemeRegistry().getScheme("https");
					if (scheme != null)
					{
						SocketFactory sockFac = scheme.getSocketFactory();
						if (sockFac instanceof ResettableSslSocketFactory)
						{
							((ResettableSslSocketFactory) sockFac).resetSession();
						}
					}
				}
			}
			catch (IOException e)
			{
				// Any other I/O error is retried too, and the last one is rethrown.
				if (retries <= 1)
				{
					throw e;
				}
			}
		}

		// this should never happen
		throw new IllegalArgumentException("not propper handling of IOException");
	}


	/**
	 * Raise an appropriate {@link HttpException} for the response status code. This method will try to extract as much info from the response entity as
	 * possible.
	 * 
	 * @param response
	 *            The response to check.
	 * @throws IOException
	 *             If anything goes wrong while reading the response entity.
	 */
	private static void raiseForStatus(final HttpResponse response) throws IOException, HttpException
	{
		int status = response.getStatusLine().getStatusCode();
		String content = null;

		final HttpEntity entity = response.getEntity();
		if (entity != null)
		{
			InputStream is = entity.getContent();
			if (is != null)
			{
				// At most 4096 chars are kept as the error content. Further reads continue until
				// one returns fewer than 4096 chars.
				final int BUF = 4096;
				// Decoded with the platform default charset.
				Reader r = new InputStreamReader(is);
				try
				{
					// keep the first chunk of the body and skip the rest
					char[] buffer = new char[BUF];
					int numRead = r.read(buffer);

					if (numRead > 0)
					{
						// An empty body leaves content null.
						content = new String(buffer, 0, numRead);
					}

					while (numRead == BUF)
					{
						numRead = r.read(buffer);
					}
				}
				finally
				{
					// Closing the reader also closes the entity stream.
					r.close();
				}
			}
		}
		HttpException.forStatus(status, content);
	}


	/**
	 * Execute the request and handle the response with the provided {@link ResponseHandler}.
	 * 
	 * If the {@link Request} doesn't have a {@link ResponseHandler}, i.e. {@link Request#execute(Response)} returns <code>null</code>, the {@link HttpExecutor}
	 * will raise an exception for the returned http status.
	 * 
	 * @throws IOException
	 */
	public final Object execute(final URI uri, final Request request) throws IOException, HttpException, RequestException, TransportException
	{
		// Checked before anything is sent. allowUnsafe defaults to false.
		if (!allowUnsafe && !request.getMethod().safe)
		{
			// unsafe methods are not allowed unless explicitly enabled
			throw new IOException("execution of unsafe method " + request.getMethod().name + " not allowed");
		}
		// Wrap request into our own request type.
		final RequestAdapter apacheRequest = new RequestAdapter(uri, request);
		final HttpResponse apacheResponse = executeWithRetry(apacheRequest);

		final int statusCode = apacheResponse.getStatusLine().getStatusCode();

		// 301, 302, 303, 307 and 308 are not followed and the response handler is not called. 308
		// is a literal because HttpStatus has no constant for it.
		if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT || statusCode == 308
			|| statusCode == HttpStatus.SC_SEE_OTHER || statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
		{
			// throw a redirect exception instead of following the redirect
			final HttpEntity redirectEntity = apacheResponse.getEntity();
			if (redirectEntity != null)
			{
				redirectEntity.consumeContent();
			}
			final URI originalUri = apacheRequest.getURI();
			Header locationHeader = apacheResponse.getFirstHeader("Location");
			if (locationHeader == null)
			{
				throw new MalformedResponseException("redirect without location header");
			}

			final URI redirectUri = originalUri.resolve(locationHeader.getValue());
			throw new RedirectException(statusCode, originalUri, redirectUri);
		}
		final Response response = new ResponseAdapter(apacheRequest.getURI(), apacheResponse);
		final ResponseHandler result = request.execute(response);

		if (result == null)
		{
			// if there is no response handler, check the status code and throw an exception if it is some error.
			raiseForStatus(apacheResponse);
		}
		// now return the result
		return result.handle(response);
	}


	/**
	 * Return the used {@link HttpClient}.
	 * 
	 * @return A {@link HttpClient}.
	 */
	public final HttpClient getClient()
	{
		return client;
	}


	/**
	 * Configure the {@link HttpExecutor} to reset the SSL session if an {@link SSLException} was caught.
	 * 
	 * @param clearOnError
	 *            Set to <code>true</code> to reset the Sessions, set to <code>false</code> to turn it off.
	 * @return This {@link HttpExecutor}.
	 */
	public final HttpExecutor setClearSslSessionOnError(boolean clearOnError)
	{
		this.clearSslSessionOnError = clearOnError;
		return this;
	}


	/**
	 * Allow or forbid unsafe request methods like POST or PUT.
	 * 
	 * @param allowUnsafe
	 *            Set to <code>true</code> to allow unsafe request methods.
	 * @return This {@link HttpExecutor}.
	 */
	public final HttpExecutor setAllowUnsafe(boolean allowUnsafe)
	{
		this.allowUnsafe = allowUnsafe;
		return this;
	}

}
