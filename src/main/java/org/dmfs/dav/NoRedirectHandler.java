/*
 * Turns off the HTTP client's own redirect following, so 3xx responses reach DavClient.execute,
 * which follows Location headers itself with loop and count limits.
 */
package org.dmfs.dav;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

final class NoRedirectHandler implements RedirectHandler
{
	final DavClient client;
	NoRedirectHandler(DavClient davClient)
	{
		this.client = davClient;
	}


	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context)
	{
		return null;
	}


	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context)
	{
		return false;
	}
}
