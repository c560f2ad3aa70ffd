package org.dmfs.tags.prefix;

import java.io.UnsupportedEncodingException;

import org.dmfs.index.Key;
import org.dmfs.index.KeyHandler;
import org.dmfs.index.PrefixKey;
import org.dmfs.index.StringKey;
import org.dmfs.scan.ScanEngine;
import org.dmfs.scan.ScanState;
import org.dmfs.scan.core.Scanner;
import org.dmfs.scan.core.ScannerFactory;

/**
 * Scanner that searches the given prefix.
 */
public final class PrefixScanner extends Scanner
{
    /** The scanner for the prefix. */
    private final PrefixKey startScanner;

    private final StringKey endScanner;

    /** The prefix. */
    private final String prefix;

    private final PrefixDescriptor descriptor;


    /**
     * Creates a {@link PrefixScanner}.
     * 
     * @param pPrefix
     *            The prefix to scan for.
     * @param in
     *            The stream that contains the data.
     * @param descriptor
     *            The {@link PrefixDescriptor} that instantiated this scanner.
     * 
     * @throws UnsupportedEncodingException
     */
    public PrefixScanner(String pPrefix, KeyHandler in, PrefixDescriptor descriptor) throws UnsupportedEncodingException
    {
        prefix = pPrefix;
        this.descriptor = descriptor;
        startScanner = new PrefixKey(prefix, in);
        endScanner = new StringKey(in);
        // Starting in DEFAULT makes the first nextKey call hand out the prefix scanner.
        state = ScanState.DEFAULT;
    }


    /**
     * Hands out exactly two key scanners in order: the prefix scanner first, then the text scanner
     * for the value. A third call throws, because the state is then END.
     */
    @Override
    public Key nextKey()
    {
        Key result = null;
        if (state == ScanState.DEFAULT)
        {
            state = ScanState.START;
            result = startScanner;
        }
        else if (state == ScanState.START)
        {
            state = ScanState.END;
            result = endScanner;
        }
        else
        {
            throw new IllegalStateException(this + " is finished. getNextScanner must not be called");
        }
        return result;
    }


    @Override
    public void consume(ScanEngine context)
    {
        // Nothing is consumed while the prefix is still being matched. Input is consumed only once
        // the text scanner has been handed out.
        if (state == ScanState.END)
        {
            try
            {
                endScanner.advance();
            }
            catch (Exception e)
            {
                // ignored
            }
        }
    }


    @Override
    public final ScannerFactory getFactory()
    {
        return descriptor;
    }


    @Override
    public void finish()
    {
        // After finish, nextKey throws as well, because FINISHED is neither DEFAULT nor START.
        state = ScanState.FINISHED;
    }
}
