package org.dmfs.mimedir;

import java.io.IOException;
import java.io.OutputStream;


/**
 * Content that can be uploaded as the body of a request.
 */
public interface MimeDirContent
{
	/**
	 * Writes the serialized content to the given stream.
	 * 
	 * @param out
	 *            The {@link OutputStream} to write to.
	 */
	public void writeTo(OutputStream out) throws IOException;


	/**
	 * @return The MIME type of the content, including the charset.
	 */
	public String getContentType();
}
