/*
 * Builds PrefixScanners for one prefix and TextTokens that hold the text found after it; the
 * acceptance logic inherited from TextFactory stores the decoded text once a scanner reaches END.
 */
package org.dmfs.scan.core.text;

import java.io.UnsupportedEncodingException;

import org.dmfs.index.Key;
import org.dmfs.index.KeyHandler;
import org.dmfs.index.StringKey;
import org.dmfs.scan.core.Scanner;
import org.dmfs.scan.core.Token;

/**
 * ScannerFactory to scan for prefixed keys.
 */
public final class PrefixFactory extends TextFactory
{
    public PrefixFactory(String prefix)
    {
        // Kept in the inherited field so that createScanner and its error message can use it.
        this.prefix = prefix;
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.text.TextFactory#decodeKey(org.dmfs.index.Key)
     */
    @Override
    protected final String decodeKey(Key key) throws UnsupportedEncodingException
    {
        // TextFactory decodes only in state END, when the key is the scanner's StringKey, so the
        // cast holds there.
        return ((StringKey) key).getText();
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.ScannerFactory#createToken()
     */
    @Override
    public final Token createToken()
    {
        return new TextToken(this);
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.ScannerFactory#createScanner(org.dmfs.index.KeyHandler)
     */
    @Override
    public final Scanner createScanner(KeyHandler engine)
    {
        try
        {
            return new PrefixScanner(prefix, engine, this);
        }
        catch (UnsupportedEncodingException e)
        {
            // An encoding problem with the prefix surfaces here as an unchecked exception.
            throw new IllegalArgumentException("Invalid encoding in prefix detected. prefix=" + prefix);
        }
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.text.TextFactory#store(org.dmfs.scan.core.Token, java.lang.String)
     */
    @Override
    protected final void store(Token token, String value)
    {
        // Overwrites the token's text, so a later stored value replaces an earlier one.
        token.setValue(value);
    }

}
