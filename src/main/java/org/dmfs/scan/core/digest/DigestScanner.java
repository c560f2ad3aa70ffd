/*
 * Follows a single StringKey for its whole life: nextKey always returns that key, and each feed
 * either advances the key or, once it is finished, appends this scanner to the engine's pending
 * list so that the engine feeds it again.
 */
package org.dmfs.scan.core.digest;

import org.dmfs.index.Key;
import org.dmfs.index.KeyException;
import org.dmfs.index.KeyHandler;
import org.dmfs.index.StringKey;
import org.dmfs.scan.ScanEngine;
import org.dmfs.scan.ScanState;
import org.dmfs.scan.core.Scanner;
import org.dmfs.scan.core.ScannerFactory;

/**
 * A Scanner that just passes on the exact match key.
 */
public final class DigestScanner extends Scanner
{
    private final KeyHandler input;
    private final DigestFactory factory;
    /**
     * Returned by every nextKey call, so ScanEngine keeps its registration instead of replacing
     * it.
     */
    private final StringKey key;


    public DigestScanner(KeyHandler input, DigestFactory factory)
    {
        this.input = input;
        this.factory = factory;
        key = new StringKey(this.input);
        state = ScanState.START;
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.Scanner#nextKey()
     */
    @Override
    public final Key nextKey()
    {
        return key;
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.dmfs.scan.core.Scanner#consume(org.dmfs.scan.ScanEngine)
     */
    @Override
    protected final void consume(ScanEngine engine)
    {
        try
        {
            if (key.isFinished())
            {
                // Relies on the engine's list being non-null, which both feed call sites in
                // ScanEngine ensure before feeding.
                engine.getOrderedScanners().add(this);
            }
            else
            {
                // A KeyException here is dropped and the scanner keeps its key.
                key.advance();
            }
        }
        catch (KeyException e)
        {
            // ignored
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
    }

}
