package org.dmfs.protocol;

/**
 * A peer broke the rules of a protocol.
 */
public class ProtocolException extends RuntimeException
{
	public ProtocolException(String message)
	{
		super(message);
	}
}
