package org.dmfs.xml.parser;

/**
 * An object that can be cleared for reuse. Implementers clear themselves in {@link #recycle()} or, under the other name, in
 * {@link #reset()}.
 */
public interface Recyclable
{
	public default void recycle()
	{
		reset();
	}


	public default void reset()
	{
	}
}
