/*
 * Creates a fresh MobileMeAuthScheme per call, so each one keeps its own challenge state in its
 * completion flag.
 */
package org.dmfs.android.authenticator.icloud.scheme;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/**
 * Factory for {@link MobileMeAuthScheme}.
 */
public final class MobileMeAuthSchemeFactory implements AuthSchemeFactory
{

	@Override
	public AuthScheme newInstance(HttpParams params)
	{
		return new MobileMeAuthScheme();
	}

}
