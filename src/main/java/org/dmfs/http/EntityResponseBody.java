/*
 * Adapts an Apache HttpEntity to the ResponseEntity interface, passing the content stream straight
 * through and turning the entity's Content-Type header into a ContentType.
 */
package org.dmfs.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.dmfs.http2.ContentType;
import org.dmfs.http2.ResponseEntity;

/**
 * Wraps a {@link HttpEntity} to implement a {@link ResponseEntity}.
 * 
 */
public final class EntityResponseBody implements ResponseEntity
{

	private HttpEntity entity;


	public EntityResponseBody(HttpEntity entity)
	{
		this.entity = entity;
	}


	@Override
	public final ContentType getContentType()
	{
		final Header h = entity.getContentType();
		if (h != null)
		{
			String ct = h.getValue();
			// A missing header and an empty header value both give null rather than a ContentType.
			return null != ct && ct.length() > 0 ? new ContentType(ct) : null;
		}
		return null;
	}


	@Override
	public final InputStream getContent() throws IOException
	{
		return entity.getContent();
	}

}
