package org.dmfs.caldav.lib;

import org.dmfs.oauth2.ClientCredentials;
import org.dmfs.oauth2.StringPair;


/**
 * OAuth2 client credentials stored encoded: the client id and the client secret are decoded by an {@link EncodedStringPair}.
 */
final class CredentialPair implements ClientCredentials
{
	private final StringPair pair;


	/**
	 * @param encodedClientId
	 *            the encoded client id.
	 * @param encodedClientSecret
	 *            the encoded client secret.
	 */
	CredentialPair(String encodedClientId, String encodedClientSecret)
	{
		this.pair = new EncodedStringPair(encodedClientId, encodedClientSecret);
	}


	@Override
	public String getClientId()
	{
		return pair.getFirst();
	}


	@Override
	public String getClientSecret()
	{
		return pair.getSecond();
	}
}
