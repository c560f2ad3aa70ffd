/*
 * Checked exception that carries only a text message, with no cause.
 */
package org.dmfs.properties.error;

public final class PropertyException extends Exception
{
	public PropertyException(String message)
	{
		super(message);
	}
}
