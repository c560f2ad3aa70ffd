package org.dmfs.dav.exceptions;

/**
 * The connection to the server failed. Not a {@link DavException}: callers catch it separately.
 */
public class DavConnectionException extends RuntimeException
{
}
