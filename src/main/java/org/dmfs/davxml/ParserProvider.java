package org.dmfs.davxml;

import org.dmfs.dav.DavRequestHandler;

/**
 * Lazily creates a shared {@link ResponseFactory}.
 */
public final class ParserProvider
{
	private ResponseFactory parser;
	DavRequestHandler connection;


	/**
	 * Creates a {@link ParserProvider}.
	 * 
	 * @param connection
	 *            The {@link DavRequestHandler} to use by the parsers created by {@link #getParser()}.
	 */
	public ParserProvider(DavRequestHandler connection)
	{
		this.connection = connection;
	}


	/**
	 * Returns a ResponseFactory. The same instance is returned on every call.
	 */
	public final ResponseFactory getParser()
	{
		// Created on the first call with the connection set at that moment; later changes to
		// connection do not reach it.
		if (parser == null)
		{
			parser = new ResponseFactory(connection);
		}
		return parser;
	}
}
