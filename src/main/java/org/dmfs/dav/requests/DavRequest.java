package org.dmfs.dav.requests;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;


/**
 * A WebDAV request. {@link org.dmfs.dav.DavClient#execute(DavRequest)} hands the response to {@link #handleResponse(HttpResponse)}, which keeps the status and
 * the headers and reads or releases the body.
 */
public abstract class DavRequest extends HttpRequestBase
{
	private int statusCode;
	private String statusMessage;
	private HttpResponse response;


	public DavRequest(URI uri)
	{
		setURI(uri);
	}


	/**
	 * @return <code>true</code> if this request doesn't change anything on the server.
	 */
	public abstract boolean isSafe();


	/**
	 * Take the response to this request. The body of a failed request is read into the status message, the body of a successful one is passed to
	 * {@link #handleEntity(HttpEntity)}.
	 * 
	 * @return <code>true</code> if the request succeeded.
	 */
	public boolean handleResponse(HttpResponse response) throws IOException
	{
		this.response = response;
		statusCode = response.getStatusLine().getStatusCode();
		statusMessage = response.getStatusLine().getReasonPhrase();
		HttpEntity entity = response.getEntity();
		if (!isSuccess(statusCode))
		{
			if (entity != null)
			{
				String body = EntityUtils.toString(entity, "UTF-8");
				if (body.trim().length() > 0)
				{
					statusMessage = body;
				}
			}
			return false;
		}
		handleEntity(entity);
		return true;
	}


	boolean isSuccess(int status)
	{
		return status >= 200 && status < 300;
	}


	/**
	 * Handles the body of a successful response. By default the body is discarded.
	 */
	void handleEntity(HttpEntity entity) throws IOException
	{
		EntityUtils.consume(entity);
	}


	public final int getStatusCode()
	{
		return statusCode;
	}


	/**
	 * @return The body of a failed response or the reason phrase.
	 */
	public final String getBody()
	{
		return statusMessage;
	}


	/**
	 * @return The raw value of the ETag header of the response or <code>null</code>.
	 */
	public final String getEtag()
	{
		return getResponseHeader("ETag");
	}


	/**
	 * @return The value of the Location header of the response or <code>null</code>.
	 */
	public final String getLocation()
	{
		return getResponseHeader("Location");
	}


	final String getResponseHeader(String name)
	{
		Header header = response == null ? null : response.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}


	/**
	 * @return All headers with the given name in the response.
	 */
	public final Header[] getResponseHeaders(String name)
	{
		return response == null ? new Header[0] : response.getHeaders(name);
	}
}
