package org.dmfs.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * A {@link HttpEntityWrapper} that decompresses gziped data on the fly.
 * 
 */
final class GzipDecompressingEntity extends HttpEntityWrapper
{
	public GzipDecompressingEntity(HttpEntity wrapped)
	{
		super(wrapped);
	}


	@Override
	/**
	 * Return a {@link GZIPInputStream} reading from the content.
	 */
	public final InputStream getContent() throws IOException
	{
		// Each call wraps the current wrapped stream in a new GZIPInputStream, which reads the
		// gzip header on construction, so a bad header fails here with an IOException.
		return new GZIPInputStream(wrappedEntity.getContent());
	}


	@Override
	/**
	 * The content length is unknown because it depends on the compression rate.
	 * 
	 * @see org.apache.http.entity.HttpEntityWrapper#getContentLength()
	 */
	public final long getContentLength()
	{
		// -1 tells HttpClient the length is unknown.
		return -1;
	}
}
