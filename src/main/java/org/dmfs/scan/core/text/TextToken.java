package org.dmfs.scan.core.text;

import org.dmfs.scan.core.ScannerFactory;
import org.dmfs.scan.core.Token;

/**
 * A string token.
 */
public final class TextToken extends Token
{
    /**
     * The factory that produced this token.
     */
    protected PrefixFactory factory;

    /**
     * The stored value.
     */
    protected String text;


    /**
     * Creates a new Text Token.
     * 
     * @param factory
     *            The {@link PrefixFactory} that produced this token.
     */
    public TextToken(PrefixFactory factory)
    {
        // text stays null until setValue is called.
        this.factory = factory;
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.Token#getFactory()
     */
    @Override
    public final ScannerFactory getFactory()
    {
        return factory;
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.Token#setValue(java.lang.Object)
     */
    @Override
    public final void setValue(Object value)
    {
        text = (String) value;
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (obj instanceof TextToken)
        {
            final TextToken other = (TextToken) obj;
            // Equal only for the same factory and the same text, with two nulls counting as equal.
            return factory.equals(other.factory) && (text == null ? other.text == null : text.equals(other.text));
        }
        return false;
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode()
    {
        // Uses the text only. Null text hashes to 0.
        return text == null ? 0 : text.hashCode();
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        // Returns null while no value is stored.
        return text;
    }

}
