/*
 * Presents an Apache HttpResponse as a Response, reading the status code and entity from it on
 * each call. It reports the URI given at construction, which the executor takes from the request.
 */
package org.dmfs.http;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.dmfs.http2.Response;
import org.dmfs.http2.ResponseEntity;

/**
 * Wraps a {@link HttpResponse} for usage with {@link Response}.
 * 
 */
public final class ResponseAdapter implements Response
{
	private HttpResponse response;
	private URI uri;


	public ResponseAdapter(URI uri, HttpResponse response)
	{
		this.response = response;
		this.uri = uri;
	}


	@Override
	public final int getStatusCode()
	{
		return response.getStatusLine().getStatusCode();
	}


	@Override
	public final ResponseEntity getEntity()
	{
		final HttpEntity entity = response.getEntity();
		// A response without an entity gives null instead of an empty wrapper.
		return null != entity ? new EntityResponseBody(entity) : null;
	}


	@Override
	public final URI getUri()
	{
		return this.uri;
	}
}
