package org.dmfs.davxml;

import org.dmfs.http2.Request;

/**
 * Base class for requests that use a {@link ParserProvider}.
 */
public abstract class AbstractEntity implements Request
{
	protected final ParserProvider holder;


	/**
	 * New instance that uses the given {@link ParserProvider}.
	 * 
	 * @param parserProvider
	 *            The {@link ParserProvider} to use.
	 */
	public AbstractEntity(ParserProvider parserProvider)
	{
		// Kept for subclasses; requests sharing one provider share one ResponseFactory.
		holder = parserProvider;
	}

}
