/*
 * Fixed URIs for the four pseudo principals; the principal-type builders return these exact
 * instances, so a parsed principal can be tested against them.
 */
package org.dmfs.dav.acl;

import java.net.URI;

/**
 * Constants for the pseudo principal URIs.
 * 
 */
public final class PseudoPrincipalUris
{
    public final static URI allUri = URI.create("http://library.example/pseudo-principals/all");
    public final static URI authenticatedUri = URI.create("http://library.example/pseudo-principals/authenticated");
    public final static URI unauthenticatedUri = URI.create("http://library.example/pseudo-principals/unauthenticated");
    public final static URI selfUri = URI.create("http://library.example/pseudo-principals/self");
}
