package org.dmfs.http2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents the entity for a {@link Response}. The entity is the actual payload of a response.
 * 
 */
public interface ResponseEntity
{
	/**
	 * Returns the {@link ContentType} of this {@link ResponseEntity}
	 * 
	 * @return The entities {@link ContentType} or <code>null</code> if there's none.
	 */
	public ContentType getContentType();

	/**
	 * Returns the content of the entity as an {@link InputStream}.
	 * 
	 * @return An {@link InputStream}.
	 */
	public InputStream getContent() throws IOException;
}
