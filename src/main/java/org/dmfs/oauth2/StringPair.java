package org.dmfs.oauth2;

/**
 * A pair of strings.
 */
public interface StringPair
{
	String getFirst();


	String getSecond();
}
