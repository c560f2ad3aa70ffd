package org.dmfs.dav.exceptions;

/**
 * A security check of the connection failed. Not a {@link DavException}: callers catch it separately.
 */
public class DavSecurityException extends RuntimeException
{
}
