package org.dmfs.tags.range.simple;

import java.io.UnsupportedEncodingException;

import org.dmfs.index.Key;
import org.dmfs.index.KeyHandler;
import org.dmfs.index.PrefixKey;
import org.dmfs.scan.ScanState;
import org.dmfs.tags.range.TagRangeDescriptor;
import org.dmfs.tags.range.TagRangeScanner;

/**
 * The scanner to detect matches of {@link SimpleTagRangeDescriptor}.
 */
public final class SimpleTagRangeScanner extends TagRangeScanner
{
    /** The start-key. */
    private final String startKey;

    /** The end-key. */
    private final String endKey;

    private ScanState state;

    /**
     * The descriptor that created this scanner.
     */
    private final SimpleTagRangeDescriptor descriptor;

    /**
     * The start key scanner.
     */
    private final PrefixKey startScanner;

    /**
     * The end key scanner.
     */
    private final PrefixKey endScanner;


    /**
     * Create a {@link SimpleTagRangeScanner}.
     * 
     * @param startKey
     *            The start key of the range to scan for.
     * @param endKey
     *            The end key of the range to scan for.
     * @param in
     *            The input to scan.
     * @param descriptor
     *            The {@link SimpleTagRangeDescriptor}.
     * @param flags
     *            Optional flags that are passed to the key scanners.
     * @throws UnsupportedEncodingException
     */
    public SimpleTagRangeScanner(String startKey, String endKey, KeyHandler in, SimpleTagRangeDescriptor descriptor, Integer flags)
            throws UnsupportedEncodingException
    {
        this.startKey = startKey;
        this.endKey = endKey;
        // Because state is only ever set to START or END, currentScanner always finds a scanner.
        state = ScanState.START;
        this.descriptor = descriptor;

        startScanner = new PrefixKey(startKey, in, flags, (byte) 0);
        startScanner.activate();
        // Only the start key scanner is activated here; the end key scanner is not.
        endScanner = new PrefixKey(endKey, in, flags, (byte) 0);
    }


    /**
     * Alternates between START and END. After the start key, the end key is searched; after the
     * end key, the start key is searched again.
     */
    @Override
    public final Key nextScanner()
    {
        Key result = null;
        if (state == ScanState.START)
        {
            result = endScanner;
            state = ScanState.END;
        }
        else
        {
            result = startScanner;
            state = ScanState.START;
        }
        return result;
    }


    /**
     * Returns the start key scanner in START and the end key scanner in END. Any other state
     * throws.
     */
    @Override
    public Key currentScanner()
    {
        Key result = null;
        if (state == ScanState.START)
        {
            result = startScanner;
        }
        else if (state == ScanState.END)
        {
            result = endScanner;
        }
        else
        {
            throw new IllegalStateException("Invalid state in getCurrentScanner! State=" + state);
        }
        return result;
    }


    @Override
    public final TagRangeDescriptor getDescriptor()
    {
        return descriptor;
    }


    @Override
    public final void reset()
    {
        // Both key scanners are reset regardless of the current state, and searching resumes with
        // the start key.
        startScanner.reset();
        endScanner.reset();
        state = ScanState.START;

    }


    /**
     * handleMatch compares against these instances by identity to tell a start match from an end
     * match.
     */
    public final Key getStartScanner()
    {
        return startScanner;
    }


    public final Key getEndScanner()
    {
        return endScanner;
    }


    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();

        result.append("SimpleTagRangeScanner").append(" - startKey=").append(startKey).append(", endKey=").append(endKey).append(", state=").append(state);

        return result.toString();
    }
}
