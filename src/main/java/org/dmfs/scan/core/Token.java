package org.dmfs.scan.core;

/**
 * A value that a {@link Scanner} found in a range. Tokens of equal value are equal.
 */
public abstract class Token
{
    /**
     * Returns the factory that created this token.
     */
    public abstract ScannerFactory getFactory();


    /**
     * Sets the value of this token.
     */
    public abstract void setValue(Object value);
}
