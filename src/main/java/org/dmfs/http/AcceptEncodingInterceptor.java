package org.dmfs.http;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Interceptor that sets the accept-encoding header.
 * 
 */
public final class AcceptEncodingInterceptor implements HttpRequestInterceptor
{
	/**
	 * Set of http request methods for which no accept-encoding header will be added
	 */
	private final Set excludedMethods;


	private AcceptEncodingInterceptor(Set excludedMethods)
	{
		this.excludedMethods = excludedMethods;
	}


	/**
	 * Create an interceptor that sets the accept-encoding header for all but the given methods. Any combination may be used but care must be taken not to
	 * exclude any request that doesn't have a response body!
	 * 
	 * Especially <code>OPTIONS</code> and <code>HEAD</code> requests won't have a body so these methods should be excluded!
	 * 
	 * The headers won't be added if the accept-encoding header is already present (e.g. set by an app).
	 * 
	 * The default implementation accepts "gzip" encoding for all http requests by adding the header <code>accept-encoding: gzip</code> - unless the header
	 * is already present.
	 * 
	 * @param excluded
	 *            the set of methods for which the accept-encoding header should <strong>not</strong> be set.
	 */
	public AcceptEncodingInterceptor(String... excluded)
	{
		// A null or empty argument list becomes a null set, which process treats as no exclusions.
		this((excluded == null || excluded.length == 0) ? null : new HashSet(Arrays.asList(excluded)));
	}


	@Override
	public final void process(HttpRequest request, HttpContext context)
	{
		// An existing Accept-Encoding header is never replaced. The method lookup is case
		// sensitive, so excluded verbs must match the request line exactly, e.g. "HEAD" but not
		// "head".
		if (!request.containsHeader("Accept-Encoding") && (null == excludedMethods || !excludedMethods.contains(request.getRequestLine().getMethod())))
		{
			request.addHeader("Accept-Encoding", "gzip");
		}
	}
}
