package org.dmfs.http2;

import java.net.URI;

/**
 * Represents a response to a {@link Request}.
 * 
 */
public interface Response
{
	/**
	 * Returns the status code of this {@link Response}
	 * 
	 * @return The status code.
	 */
	public int getStatusCode();

	/**
	 * Returns the {@link ResponseEntity} for this {@link Response}.
	 * 
	 * @return The {@link ResponseEntity}.
	 */
	public ResponseEntity getEntity();

	/**
	 * Returns the {@link URI} for this response.
	 * 
	 * @return The {@link URI} of this response.
	 */
	public URI getUri();
}
