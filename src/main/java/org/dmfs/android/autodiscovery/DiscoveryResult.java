/*
 * Holds the user input, secret type, stored secret and auth token. Discovery.setResult builds it,
 * and awaitResult returns it.
 */
package org.dmfs.android.autodiscovery;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;

public final class DiscoveryResult
{
	public final String input;
	public final String secretType;
	public final StoredSecret secret;
	public final AuthToken token;


	public DiscoveryResult(String input, String secretType, StoredSecret secret, AuthToken token)
	{
		this.input = input;
		this.secretType = secretType;
		this.secret = secret;
		this.token = token;
	}
}
