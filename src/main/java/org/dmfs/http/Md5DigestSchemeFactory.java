/*
 * Supplies a new Md5DigestScheme on each call and ignores the params; the client builder registers
 * it under the name "Digest".
 */
package org.dmfs.http;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/**
 * {@link AuthSchemeFactory} that creates {@link Md5DigestScheme} instances.
 * 
 */
public final class Md5DigestSchemeFactory implements AuthSchemeFactory
{

	@Override
	public final AuthScheme newInstance(HttpParams params)
	{
		return new Md5DigestScheme();
	}
}
