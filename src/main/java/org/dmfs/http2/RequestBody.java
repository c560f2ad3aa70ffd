package org.dmfs.http2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents the body for a {@link Request}.
 * 
 */
public interface RequestBody
{
	/**
	 * The {@link ContentType} of this {@link RequestBody} (if any).
	 * 
	 * @return The {@link ContentType} or <code>null</code> if there is no one. It's a good idea to let the client know though.
	 */
	public ContentType getContentType();

	/**
	 * Write the body into the given stream. Note that this may write more bytes (or less) then {@link #getContentLength()} indicates. If the client
	 * implementation can't handle arbitrary body lengths it's better to use chunked encoding instead.
	 * <p>
	 * The stream should not be closed once written (although it is allowed to do so).
	 * </p>
	 * <p>
	 * The client is responsible to not try to write the body more than once.
	 * </p>
	 * 
	 * @param out
	 *            The {@link OutputStream} to write into.
	 */
	public void writeTo(OutputStream out) throws IOException;

	/**
	 * Returns the expected body length of the current request in bytes or -1. -1 indicates an unknown size. It's a good idea to provide the client with this
	 * information though.
	 * 
	 * @return The body size in bytes or -1 if it's not known.
	 */
	public long getContentLength() throws IOException;
}
