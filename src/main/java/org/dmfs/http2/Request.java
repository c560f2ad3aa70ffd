package org.dmfs.http2;

/**
 * A pending request that can be executed.
 * 
 */
public interface Request
{
	/**
	 * Returns the {@link HttpMethod} for this request.
	 * 
	 * @return A {@link HttpMethod}.
	 */
	public HttpMethod getMethod();

	/**
	 * Calls a function that executes this Request and returns a {@link ResponseHandler} to parse the relevant information from the response. It is up to the
	 * caller to call the {@link ResponseHandler} with actual data.
	 * <p>
	 * In general this method must implement the semantic of {@link HttpMethod} for the used {@link #getMethod()}.
	 * </p>
	 * 
	 * @param response
	 *            A {@link Response}.
	 * @return A {@link ResponseHandler} for the response.
	 */
	public ResponseHandler execute(Response response);

	/**
	 * Applies the headers of this request to a {@link HeaderSink}
	 * 
	 * @param headerSink
	 *            A {@link HeaderSink}.
	 */
	public void applyHeaders(HeaderSink headerSink);

	/**
	 * Returns the {@link RequestBody} for this {@link Request}.
	 * 
	 * @return A {@link RequestBody}.
	 */
	public RequestBody getBody();

}
