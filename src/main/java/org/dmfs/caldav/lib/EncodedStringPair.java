/*
 * Supplies a StringPair whose two strings come from decoding one fixed encoded string with a
 * different key for each side; decoding runs again on every getter call rather than once in the
 * constructor.
 */
package org.dmfs.caldav.lib;

import org.dmfs.oauth2.StringPair;

final class EncodedStringPair implements StringPair
{

	private final String firstKey;
	private final String secondKey;
	private final XorBase64Codec decoder;


	public EncodedStringPair(String firstKey, String secondKey)
	{
		this.firstKey = firstKey;
		this.secondKey = secondKey;
		decoder = new XorBase64Codec();
	}


	@Override
	public final String getFirst()
	{
		// Same encoded input as getSecond, so only firstKey makes the two results differ.
		return decoder.decode("uxWnIGZw5ZDSmxo+rmBMP7FZ/9jcYsK4juY25tOSFKbAvukgq2FkG0sU9VhHbd71myH1ptvJCm1KRqdC7BBRPZcmZlCxni7wBIwoP0k0n10UgPH/NfZi0E7eGhDD1/7ynUldVOjuyrG6Vi3zCub3nQ7HLpx1HONX",
			firstKey);
	}


	@Override
	public final String getSecond()
	{
		return decoder.decode("uxWnIGZw5ZDSmxo+rmBMP7FZ/9jcYsK4juY25tOSFKbAvukgq2FkG0sU9VhHbd71myH1ptvJCm1KRqdC7BBRPZcmZlCxni7wBIwoP0k0n10UgPH/NfZi0E7eGhDD1/7ynUldVOjuyrG6Vi3zCub3nQ7HLpx1HONX",
			secondKey);
	}

}
