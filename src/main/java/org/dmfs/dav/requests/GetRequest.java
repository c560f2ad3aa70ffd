package org.dmfs.dav.requests;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.client.utils.DateUtils;


/**
 * A GET request. The body of a successful response stays open for the caller, who must consume it.
 */
public final class GetRequest extends DavRequest
{
	private HttpEntity entity;


	public GetRequest(URI uri)
	{
		super(uri);
	}


	@Override
	public String getMethod()
	{
		return "GET";
	}


	@Override
	public boolean isSafe()
	{
		return true;
	}


	@Override
	void handleEntity(HttpEntity entity)
	{
		this.entity = entity;
	}


	/**
	 * Only send the content if it doesn't have the given ETag any more.
	 */
	public void setIfNoneMatch(String etag)
	{
		setHeader("If-None-Match", etag);
	}


	/**
	 * @return The body of the response or <code>null</code>.
	 */
	public HttpEntity getEntity()
	{
		return entity;
	}


	public InputStream getContent() throws IOException
	{
		return entity == null ? null : entity.getContent();
	}


	/**
	 * @return The time of the Expires header in milliseconds or -1 if there is none.
	 */
	public long getExpires()
	{
		Date expires = DateUtils.parseDate(String.valueOf(getResponseHeader("Expires")));
		return expires == null ? -1 : expires.getTime();
	}
}
