/*
 * A Token that holds the string value stored by its PrefixDescriptor. Two tokens are equal only if
 * both their descriptors and their values match, but the hash uses the value alone. As a result,
 * tokens from different descriptors with equal values share a hash while comparing unequal.
 */
package org.dmfs.tags.prefix;

import org.dmfs.scan.core.ScannerFactory;
import org.dmfs.scan.core.Token;

/**
 * A token that holds the value that follows a prefix.
 */
public final class PrefixValue extends Token
{
    /**
     * The value.
     */
    private String value;

    /**
     * The scanner factory that created this value.
     */
    private PrefixDescriptor descriptor;


    public PrefixValue(PrefixDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }


    @Override
    public final ScannerFactory getFactory()
    {
        return descriptor;
    }


    @Override
    public final void setValue(Object value)
    {
        // Passing any non-String value throws ClassCastException.
        this.value = (String) value;
    }


    @Override
    public final boolean equals(Object obj)
    {
        return obj instanceof PrefixValue && descriptor.equals(((PrefixValue) obj).descriptor)
                && (value == null ? ((PrefixValue) obj).value == null : value.equals(((PrefixValue) obj).value));
    }


    @Override
    public final int hashCode()
    {
        return value == null ? 0 : value.hashCode();
    }


    @Override
    public final String toString()
    {
        // Returns null until a value has been set.
        return value;
    }

}
