package org.dmfs.dav.exceptions;

/**
 * A request could not be built or sent. Not a {@link DavException}: callers catch it separately.
 */
public class DavRequestException extends RuntimeException
{
}
