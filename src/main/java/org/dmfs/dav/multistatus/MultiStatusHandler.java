package org.dmfs.dav.multistatus;

/**
 * Receives the responses of a multistatus one by one while it is read.
 */
public interface MultiStatusHandler
{
	/**
	 * Handle one response.
	 * 
	 * @param response
	 *            The response.
	 * @return <code>true</code> if the response has been handled, <code>false</code> to keep it in the request's list of responses.
	 */
	public boolean handleResponse(DavMultiStatus response);
}
