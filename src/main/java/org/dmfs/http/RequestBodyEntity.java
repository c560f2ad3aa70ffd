package org.dmfs.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.dmfs.http2.RequestBody;

/**
 * Wraps a {@link RequestBody} to implement a {@link HttpEntity} to be used by the Apache HTTP library.
 * 
 */
public final class RequestBodyEntity implements HttpEntity
{

	private RequestBody body;


	/**
	 * Create a new {@link RequestBodyEntity} from the given {@link RequestBody}.
	 * 
	 * @param body
	 *            The underlying {@link RequestBody}.
	 */
	public RequestBodyEntity(RequestBody body)
	{
		this.body = body;
	}


	/**
	 * Nothing to release, because the body is written on demand by writeTo.
	 */
	@Override
	public final void consumeContent()
	{
	}


	@Override
	/**
	 * Write the request body to the provided {@link OutputStream}.
	 */
	public final void writeTo(final OutputStream outstream) throws IOException
	{
		if (body != null)
		{
			body.writeTo(outstream);
		}
	}


	@Override
	public final long getContentLength()
	{
		try
		{
			// A null body counts as length 0. An IOException from the body yields -1, meaning
			// unknown length.
			return body != null ? body.getContentLength() : 0;
		}
		catch (IOException e)
		{
			return -1;
		}
	}


	@Override
	public final Header getContentEncoding()
	{
		// we store no encoding info
		return null;
	}


	@Override
	public final Header getContentType()
	{
		// Only the media type of the body's ContentType goes into this header.
		return body != null && body.getContentType() != null ? new BasicHeader("content-type", body.getContentType().mediaType) : null;
	}


	@Override
	public final boolean isChunked()
	{
		return false;
	}


	@Override
	public final boolean isRepeatable()
	{
		// Reported as repeatable, so HttpClient may resend it on retries, which relies on writeTo
		// producing the same bytes each time.
		return true;
	}


	@Override
	public final boolean isStreaming()
	{
		return false;
	}


	@Override
	public final InputStream getContent()
	{
		// we don't hold the data as an input stream, so we just return null
		return null;
	}
}
