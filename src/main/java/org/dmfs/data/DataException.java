package org.dmfs.data;

/**
 * A generic {@link Exception} for problems related to data.
 * 
 */
public final class DataException extends Exception
{

	/**
	 * Creates a new instance of a {@link DataException}
	 * 
	 * @param string
	 *            A {@link String} describing the exception.
	 */
	public DataException(String string)
	{
		super(string);
	}


	/**
	 * Keeps the cause so the original failure stays in the stack trace.
	 */
	public DataException(String string, Throwable e)
	{
		super(string, e);
	}

}
