/*
 * Authorization scheme that answers an x-mobileme-authtoken challenge with a header carrying the
 * dsId and auth token of MobileMeCredentials, Base64 encoded.
 */
package org.dmfs.android.authenticator.icloud.scheme;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.message.BufferedHeader;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EncodingUtils;

import android.util.Base64;


/**
 * An implementation of AuthScheme sending the Base64 encoded dsId and auth token with the x-mobileme-authtoken scheme.
 */
public final class MobileMeAuthScheme extends RFC2617Scheme
{

	private final MobileMeCredentials credentials = null;

	private boolean challengeProcessed = false;


	/**
	 * Builds "Authorization: x-mobileme-authtoken " followed by Base64 of principal name, colon
	 * and password without line wrapping; dsId "123" and token "abc" give MTIzOmFiYw==. Any other
	 * Credentials type throws IllegalArgumentException.
	 */
	@Override
	public Header authenticate(Credentials credentials, HttpRequest request)
	{
		if (credentials instanceof MobileMeCredentials)
		{
			MobileMeCredentials mobileMeCredentials = (MobileMeCredentials) credentials;
			CharArrayBuffer buffer = new CharArrayBuffer(128);
			buffer.append("Authorization");
			buffer.append(": ");
			buffer.append(getSchemeName());
			buffer.append(" ");

			buffer.append(
					Base64.encodeToString(
							EncodingUtils.getBytes(mobileMeCredentials.getUserPrincipal().getName() + ":" + mobileMeCredentials.getPassword(), "UTF-8"),
							Base64.NO_WRAP));

			return new BufferedHeader(buffer);
		}
		throw new IllegalArgumentException("illegal credentials provided");
	}


	@Override
	public String getSchemeName()
	{
		return "x-mobileme-authtoken";
	}


	@Override
	public boolean isComplete()
	{
		return challengeProcessed;
	}


	/**
	 * Not tied to a connection, so the header is computed per request.
	 */
	@Override
	public boolean isConnectionBased()
	{
		return false;
	}


	/**
	 * The flag is set only after the inherited parsing succeeds; a malformed header throws first
	 * and leaves isComplete false.
	 */
	@Override
	public void processChallenge(Header header) throws MalformedChallengeException
	{
		super.processChallenge(header);
		challengeProcessed = true;
	}
}
