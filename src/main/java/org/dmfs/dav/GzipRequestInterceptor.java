/*
 * Asks for gzip-compressed responses by adding an Accept-Encoding header to requests that
 * DavClient sends, except for some methods.
 */
package org.dmfs.dav;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

final class GzipRequestInterceptor implements HttpRequestInterceptor
{
	final DavClient client;

	GzipRequestInterceptor(DavClient client)
	{
		this.client = client;
	}

	@Override
	public void process(HttpRequest request, HttpContext context)
	{
		// A caller-set Accept-Encoding header is kept, and OPTIONS, HEAD, DELETE and PUT never get
		// gzip.
		if (!request.containsHeader("Accept-Encoding") && !DavClient.idempotentMethods.contains(request.getRequestLine().getMethod()))
		{
			request.addHeader("Accept-Encoding", "gzip");
		}
	}

}
