package org.dmfs.tree;

/**
 * A tree of values could not be built.
 */
public class TreeBuilderException extends RuntimeException
{
	public TreeBuilderException(String message)
	{
		super(message);
	}
}
