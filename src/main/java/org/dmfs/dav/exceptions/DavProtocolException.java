package org.dmfs.dav.exceptions;

/**
 * The server's reply could not be understood. Not a {@link DavException}: callers catch it separately.
 */
public class DavProtocolException extends RuntimeException
{
}
