package org.dmfs.errors;

/**
 * Signals that a scan of an input could not go on.
 */
public class ScanException extends Exception
{
    private static final long serialVersionUID = 1L;


    public ScanException(String message)
    {
        super(message);
    }
}
