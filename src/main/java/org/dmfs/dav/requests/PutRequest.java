package org.dmfs.dav.requests;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;


/**
 * A PUT request. The conditions keep an upload from overwriting changes made by others.
 */
public class PutRequest extends DavRequest implements HttpEntityEnclosingRequest
{
	private HttpEntity entity;


	public PutRequest(URI uri)
	{
		super(uri);
	}


	@Override
	public String getMethod()
	{
		return "PUT";
	}


	@Override
	public boolean isSafe()
	{
		return false;
	}


	@Override
	public boolean expectContinue()
	{
		Header expect = getFirstHeader("Expect");
		return expect != null && "100-continue".equalsIgnoreCase(expect.getValue());
	}


	@Override
	public void setEntity(HttpEntity entity)
	{
		this.entity = entity;
	}


	@Override
	public HttpEntity getEntity()
	{
		return entity;
	}


	public void setContentType(String contentType)
	{
		setHeader("Content-Type", contentType);
	}


	/**
	 * Upload only if the resource still has the given ETag (quoted if it is not).
	 */
	public void setIfMatch(String etag)
	{
		if (etag != null)
		{
			setHeader("If-Match", etag.startsWith("\"") || etag.startsWith("W/") ? etag : "\"" + etag + "\"");
		}
	}


	/**
	 * Upload only if there is no resource yet.
	 */
	public void setIfNoneMatch()
	{
		setHeader("If-None-Match", "*");
	}


	/**
	 * Like {@link #setIfMatch(String)}, with the ETag sent unquoted, for servers that compare the quoted form with the bare one.
	 */
	public void setEtagCondition(String etag)
	{
		if (etag != null)
		{
			setHeader("If-Match", etag.replace("\"", ""));
		}
	}


	/**
	 * Discards the response. The body has already been read, so there is nothing left to free.
	 */
	public void consume()
	{
	}
}
