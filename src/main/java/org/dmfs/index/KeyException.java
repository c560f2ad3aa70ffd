package org.dmfs.index;

import org.dmfs.errors.ScanException;

/**
 * Signals that a {@link Key} can not be linked or advanced.
 */
public final class KeyException extends ScanException
{
    private static final long serialVersionUID = 1L;


    public KeyException(String message)
    {
        super(message);
    }
}
