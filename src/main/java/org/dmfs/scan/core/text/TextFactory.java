package org.dmfs.scan.core.text;

import java.io.UnsupportedEncodingException;

import org.dmfs.index.Key;
import org.dmfs.scan.ScanState;
import org.dmfs.scan.core.Scanner;
import org.dmfs.scan.core.ScannerFactory;
import org.dmfs.scan.core.Token;

/**
 * Base class for several text factories.
 */
public abstract class TextFactory extends ScannerFactory
{
    /**
     * The prefix of this scanner, already converted into a string.
     */
    protected String prefix;


    /**
     * Decodes the key into a string.
     * 
     * @param key
     *            The key to decode.
     * 
     * @return The key as string.
     * 
     * @throws UnsupportedEncodingException
     */
    protected abstract String decodeKey(Key key) throws UnsupportedEncodingException;


    /**
     * Stores the value into the token.
     * 
     * @param token
     *            The token.
     * @param value
     *            The value to pass.
     */
    protected abstract void store(Token token, String value);


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.ScannerFactory#accept(org.dmfs.scan.core.Token, org.dmfs.scan.core.Scanner, org.dmfs.index.Key)
     */
    @Override
    protected final boolean accept(Token token, Scanner scanner, Key key)
    {
        // Behaviour depends on the state at call time. PrefixScanner moves its state forward in
        // nextKey.
        ScanState scannerState = scanner.getState();

        // END is the string key after the prefix. The value is stored and the scanner finished.
        // The false result makes the engine unregister it, even when decoding failed and the token
        // was left unchanged.
        if (scannerState == ScanState.END)
        {
            // we have the full string, the scanner is no longer needed.

            try
            {
                store(token, decodeKey(key));

                scanner.finish();
            }
            catch (UnsupportedEncodingException e)
            {
                // the token won't be updated
            }

            // return here to avoid the other state transitions.
            return false;
        }

        // The prefix key arrives in START, after nextKey returned it. Accepting lets the engine
        // ask for the string key next.
        if (scannerState == ScanState.DEFAULT || scannerState == ScanState.START)
        {
            // the prefix is ok, keep the scanner
            return true;
        }

        // unknown scanner state
        throw new IllegalArgumentException("Unknown scanner. Scanner=" + key);
    }

}
