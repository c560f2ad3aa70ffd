package org.dmfs.dav.requests;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;


/**
 * Resolves every external entity of a server's reply to nothing, so that a reply can't make the parser read files or URLs.
 */
final class EmptyEntityResolver implements EntityResolver
{
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	{
		return new InputSource(new StringReader(""));
	}
}
