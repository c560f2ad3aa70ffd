package org.dmfs.scan.core;

import org.dmfs.index.Key;
import org.dmfs.index.KeyHandler;

/**
 * A factory for {@link Token}s and {@link Scanner}s.
 * 
 * A scanner factory is used to create all {@link Token}s and {@link Scanner}s used <strong>one</strong> type of scanner. The
 * {@link #createScanner(KeyHandler)}-method must therefore always produce new {@link Scanner}(s) that use this {@link Token}.
 */
public abstract class ScannerFactory
{
    /**
     * Produces a new {@link Token} that is unique for the scanner.
     * 
     * @return A new {@link Token}.
     */
    public abstract Token createToken();


    /**
     * Creates a new {@link Scanner}. The {@link Scanner} <strong>must</strong> use this {@link ScannerFactory} and it <strong>must</strong> feed all values into
     * the same tokens produces by this factory.
     * 
     * @param engine
     *            The engine that is used by the new scanner.
     * 
     * @return A new {@link Scanner}
     */
    public abstract Scanner createScanner(KeyHandler engine);


    /**
     * Tells the scanner factory to store the produced key for a certain state of the scanner. Actual implementations use this mechanism to aggregate values.
     * This method is <strong>only</strong> called for scanners that have been created by this factory.
     * 
     * @param token
     *            A {@link Token} that has been created by the factory.
     * @param scanner
     *            The {@link Scanner} that will be posted.
     * @param key
     *            The {@link Key} that has been scanned.
     * 
     * @return <code>true</code> if the key has been accepted by this factory, <code>false</code> otherwise.
     */
    protected abstract boolean accept(Token token, Scanner scanner, Key key);


    /**
     * Public final entry to the protected accept, so ScanEngine in another package can call it and
     * subclasses cannot bypass it. A false result makes the engine unregister every key of the
     * scanner.
     */
    public final boolean tryAccept(Token token, Scanner scanner, Key key)
    {
        return accept(token, scanner, key);
    }
}
