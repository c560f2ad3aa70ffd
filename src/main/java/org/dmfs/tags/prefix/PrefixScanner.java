package org.dmfs.tags.prefix;

import java.io.UnsupportedEncodingException;

import org.dmfs.keyscanner.KeyScanner;
import org.dmfs.keyscanner.ScannerInput;
import org.dmfs.keyscanner.StringKeyScanner;
import org.dmfs.keyscanner.TextKeyScanner;
import org.dmfs.scan.ScanContext;
import org.dmfs.scan.ScanState;
import org.dmfs.scan.core.Scanner;
import org.dmfs.scan.core.ScannerFactory;

/**
 * Scanner that searches the given prefix.
 */
public final class PrefixScanner extends Scanner
{
    /** The scanner for the prefix. */
    private final StringKeyScanner startScanner;

    private final TextKeyScanner endScanner;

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
    public PrefixScanner(String pPrefix, ScannerInput in, PrefixDescriptor descriptor) throws UnsupportedEncodingException
    {
        prefix = pPrefix;
        this.descriptor = descriptor;
        startScanner = new StringKeyScanner(prefix, in);
        endScanner = new TextKeyScanner(in);
        // Starting in DEFAULT makes the first nextKey call hand out the prefix scanner.
        state = ScanState.DEFAULT;
    }


    /**
     * Hands out exactly two key scanners in order: the prefix scanner first, then the text scanner
     * for the value. A third call throws, because the state is then END.
     */
    @Override
    public KeyScanner nextKey()
    {
        KeyScanner result = null;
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
    public void consume(ScanContext context)
    {
        // Nothing is consumed while the prefix is still being matched. Input is consumed only once
        // the text scanner has been handed out.
        if (state == ScanState.END)
        {
            try
            {
                endScanner.consume();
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
