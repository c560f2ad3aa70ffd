package org.dmfs.http.buffer;

import java.io.IOException;
import java.io.OutputStream;

import org.dmfs.http2.ContentType;
import org.dmfs.http2.RequestBody;

/**
 * A decorator for a {@link RequestBody} that tries to make the content length known to {@link #getContentLength()} by buffering the underlying
 * {@link RequestBody} in memory if its length is unknown. If the buffer overflowed, the body is written from the underlying {@link RequestBody}.
 * 
 */
public final class BufferedBody implements RequestBody
{
	private RequestBody source;
	private ChunkedBuffer buffer;
	private int threshold;


	public BufferedBody(RequestBody source)
	{
		this.source = source;
		threshold = 1024 * 64;
	}


	@Override
	public final ContentType getContentType()
	{
		return source.getContentType();
	}


	@Override
	public final void writeTo(OutputStream out) throws IOException
	{
		// Before getContentLength is called there is no buffer, and the source is streamed
		// directly.
		if (buffer == null || buffer.isOverflowed())
		{
			source.writeTo(out);
		}
		else
		{
			buffer.writeTo(out);
		}
	}


	@Override
	public final long getContentLength() throws IOException
	{
		long contentLength = source.getContentLength();

		if (contentLength >= 0)
		{
			return contentLength;
		}

		// For an unknown length the source is written once into a buffer limited to 64 KiB. On
		// overflow the count still holds the full length, and writeTo writes the source again, so
		// the source must allow a second write.
		if (buffer == null)
		{
			buffer = new ChunkedBuffer(16 * 1024, threshold);
			source.writeTo(buffer);
		}

		return buffer.getCount();
	}
}
