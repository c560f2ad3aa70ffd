/*
 * Replaces a gzip-encoded response entity with a decompressing wrapper before the response reaches
 * the caller; other responses pass through unchanged.
 */
package org.dmfs.http;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;


/**
 * Decompresses response entities that come with <code>Content-Encoding: gzip</code>.
 */
public final class GzipResponseInterceptor implements HttpResponseInterceptor
{
	@Override
	public void process(HttpResponse response, HttpContext context) throws HttpException, IOException
	{
		HttpEntity entity = response.getEntity();
		// A response without an entity, or with an entity that has no Content-Encoding, is left as
		// it is.
		Header encoding = entity == null ? null : entity.getContentEncoding();
		if (encoding != null)
		{
			for (HeaderElement element : encoding.getElements())
			{
				if ("gzip".equalsIgnoreCase(element.getName()))
				{
					// The return stops at the first gzip element, so the entity is wrapped at most
					// once even if gzip is listed twice.
					response.setEntity(new GzipDecompressingEntity(entity));
					return;
				}
			}
		}
	}
}
