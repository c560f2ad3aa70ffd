/*
 * Supplies the client id and secret that OAuth2Client passes on to its requests.
 */
package org.dmfs.oauth2;

public interface ClientCredentials
{
	String getClientId();


	String getClientSecret();
}
