package org.dmfs.scan.core;

import org.dmfs.index.Key;
import org.dmfs.scan.ScanEngine;
import org.dmfs.scan.ScanState;

/**
 * Abstract base class for a scanner element.
 */
public abstract class Scanner
{
    /**
     * The current state of the scanner.
     */
    protected ScanState state;


    /**
     * Returns the next key of the Scanner.
     * 
     * @return the next key for the Scanner.
     */
    public abstract Key nextKey();


    /**
     * Consumes the current element.
     * 
     * @param engine
     *            The {@link ScanEngine} that produced the invocation.
     */
    protected abstract void consume(ScanEngine engine);


    /**
     * Returns the Scanner's Factory.
     * 
     * @return The Scanner's factory.
     */
    public abstract ScannerFactory getFactory();


    /**
     * Public final entry to the protected consume. ScanEngine calls it from another package.
     */
    public final void feed(ScanEngine engine)
    {
        consume(engine);
    }


    /**
     * Finish the scanner.
     */
    public abstract void finish();


    /**
     * @return the state
     */
    public final ScanState getState()
    {
        return state;
    }

}
