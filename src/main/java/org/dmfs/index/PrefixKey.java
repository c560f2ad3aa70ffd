package org.dmfs.index;

import java.io.UnsupportedEncodingException;

/**
 * A {@link Key} that matches a fixed text (in UTF-8) wherever it occurs in the input, overlapping occurrences included.
 */
public final class PrefixKey extends Key
{
    private final String text;
    private final byte[] bytes;

    /**
     * For each length of a partial match, the length of the longest proper suffix of it that is also a prefix of the key.
     */
    private final int[] fallback;

    /**
     * The number of bytes of the key matched so far.
     */
    private int matched;


    public PrefixKey(String text, KeyHandler handler) throws UnsupportedEncodingException
    {
        super(handler);
        this.text = text;
        bytes = text.getBytes("UTF-8");
        fallback = new int[bytes.length + 1];
        for (int i = 1, k = 0; i < bytes.length; ++i)
        {
            while (k > 0 && bytes[i] != bytes[k])
            {
                k = fallback[k];
            }
            if (bytes[i] == bytes[k])
            {
                ++k;
            }
            fallback[i + 1] = k;
        }
    }


    /**
     * Creates a key for a range bound.
     * 
     * @param flags
     *            Flags of the range; no flag changes how the text is matched.
     * @param unused
     *            Not used.
     */
    public PrefixKey(String text, KeyHandler handler, Integer flags, byte unused) throws UnsupportedEncodingException
    {
        this(text, handler);
    }


    @Override
    public byte[] bytes()
    {
        return bytes;
    }


    @Override
    boolean match(int b)
    {
        while (matched > 0 && bytes[matched] != (byte) b)
        {
            matched = fallback[matched];
        }
        if (bytes[matched] == (byte) b)
        {
            ++matched;
        }
        if (matched == bytes.length)
        {
            matched = fallback[matched];
            return true;
        }
        return false;
    }


    @Override
    public void reset()
    {
        matched = 0;
    }


    @Override
    public String toString()
    {
        return "PrefixKey - " + text;
    }
}
