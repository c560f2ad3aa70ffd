/*
 * Hands out a new Md5DigestScheme on every call and ignores the given params.
 */
package org.dmfs.dav;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/**
 * AuthScheme factory for Md5DigestScheme
 */
public final class DigestSchemeFactory implements AuthSchemeFactory
{
  public AuthScheme newInstance(HttpParams params)
  {
    return new Md5DigestScheme();
  }
}
