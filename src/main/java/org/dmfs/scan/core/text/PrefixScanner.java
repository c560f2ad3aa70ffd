/*
 * Matches a fixed prefix and then the text after it in two stages, using nextKey as a state
 * machine: DEFAULT hands out the prefix matcher and moves to START, START hands out the text key
 * and moves to END, and TextFactory calls finish to set FINISHED. Trace: addScanners calls nextKey
 * and gets the prefix key (START); the prefix key is accepted, so scanKey calls nextKey and gets
 * the text key (END); the text key is rejected after its text is stored, and the engine removes
 * the scanner.
 */
package org.dmfs.scan.core.text;

import java.io.UnsupportedEncodingException;

import org.dmfs.index.Key;
import org.dmfs.index.KeyHandler;
import org.dmfs.index.PrefixKey;
import org.dmfs.index.StringKey;
import org.dmfs.scan.ScanEngine;
import org.dmfs.scan.ScanState;
import org.dmfs.scan.core.ScannerFactory;

/**
 * A scanner that expects a concrete prefix before it continues spanning the key.
 */
public final class PrefixScanner extends org.dmfs.scan.core.Scanner
{
    private final String prefix;
    private final PrefixFactory factory;
    private final PrefixKey prefixMatcher;
    private final StringKey key;
    /**
     * Used by toString, so it appears in the message of the exception below.
     */
    private final String description;


    public PrefixScanner(String prefix, KeyHandler engine, PrefixFactory factory) throws UnsupportedEncodingException
    {
        this.prefix = prefix;
        this.factory = factory;
        prefixMatcher = new PrefixKey(this.prefix, engine);
        key = new StringKey(engine);
        state = ScanState.DEFAULT;

        description = "PrefixedKeyScanner - prefix= " + this.prefix;
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.Scanner#nextKey()
     */
    @Override
    public final Key nextKey()
    {
        if (state == ScanState.DEFAULT)
        {
            state = ScanState.START;

            return prefixMatcher;
        }
        if (state == ScanState.START)
        {
            state = ScanState.END;

            return key;
        }

        // A third nextKey call, or any call after finish, throws.
        throw new IllegalStateException(this + " is finished. getNextScanner must not be called");
    }


    @Override
    protected final void consume(ScanEngine scanEngine)
    {
        // Only the text key is advanced on feed; while the prefix is still pending, feeding does
        // nothing.
        if (state == ScanState.END)
        {
            // Any exception from advance is dropped.
            try
            {
                key.advance();
            }
            catch (Exception e)
            {
                // ignored
            }
        }
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.Scanner#getFactory()
     */
    @Override
    public final ScannerFactory getFactory()
    {
        return factory;
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.Scanner#finish()
     */
    @Override
    public final void finish()
    {
        state = ScanState.FINISHED;
    }


    @Override
    public final String toString()
    {
        return description;
    }
}
