/*
 * Wraps a Request so that every call passes through unchanged except getBody, which returns a
 * BufferedBody built once around the wrapped body.
 */
package org.dmfs.http.buffer;

import org.dmfs.http2.HeaderSink;
import org.dmfs.http2.HttpMethod;
import org.dmfs.http2.Request;
import org.dmfs.http2.RequestBody;
import org.dmfs.http2.Response;
import org.dmfs.http2.ResponseHandler;

/**
 * A decorator for a {@link Request} object that buffers the request's {@link RequestBody} if necessary.
 * 
 */
public final class BufferingRequest implements Request
{
	private final BufferedBody body;
	private Request request;


	public BufferingRequest(Request request)
	{
		super();
		this.request = request;
		// The wrapped body is fetched only here, so the buffering body is shared by all later
		// getBody calls.
		this.body = new BufferedBody(request.getBody());
	}


	@Override
	public final HttpMethod getMethod()
	{
		return request.getMethod();
	}


	@Override
	public final ResponseHandler execute(Response response)
	{
		return request.execute(response);
	}


	@Override
	public final void applyHeaders(HeaderSink headerSink)
	{
		request.applyHeaders(headerSink);
	}


	@Override
	public final RequestBody getBody()
	{
		return body;
	}
}
