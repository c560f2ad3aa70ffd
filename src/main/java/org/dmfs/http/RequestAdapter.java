/*
 * Presents a Request to the Apache client. The URI and Content-Type header are set at
 * construction, then the request spec writes its own headers into this object as a HeaderSink. The
 * method name and body entity are read from the spec each time they are asked for.
 */
package org.dmfs.http;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.dmfs.http2.ContentType;
import org.dmfs.http2.HeaderSink;
import org.dmfs.http2.Request;
import org.dmfs.http2.RequestBody;

/**
 * Wraps a {@link Request} for the Apache HTTP lib.
 * 
 */
public final class RequestAdapter extends HttpEntityEnclosingRequestBase implements HeaderSink
{

	private final Request requestSpec;


	public RequestAdapter(final URI uri, final Request requestSpec)
	{
		this.requestSpec = requestSpec;

		setURI(uri);
		RequestBody body = requestSpec.getBody();
		if (body != null)
		{
			ContentType contentType = body.getContentType();

			if (contentType != null)
			{
				setHeader("Content-Type", contentType.toString());
			}
		}
		requestSpec.applyHeaders(this);
	}


	@Override
	public final HttpEntity getEntity()
	{
		// A new wrapper is built on each call; a null body gives an entity of length zero.
		return new RequestBodyEntity(requestSpec.getBody());
	}


	@Override
	public final String getMethod()
	{
		return requestSpec.getMethod().name;
	}

}
