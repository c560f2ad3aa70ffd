package org.dmfs.dav;

import org.dmfs.xml.parser.ParserContext;


/**
 * The {@link ParserContext} of the responses a DAV client reads: propstats with status 404 are dropped, and a propstat must
 * carry a status and a prop element.
 */
public class DavRequestHandler extends ParserContext
{
	/**
	 * Returns whether propstats with status 404 are kept.
	 */
	public boolean keepNotFound()
	{
		return false;
	}


	/**
	 * Returns whether the responses are read by a client, which requires the elements a server must send.
	 */
	public boolean isClientMode()
	{
		return true;
	}
}
