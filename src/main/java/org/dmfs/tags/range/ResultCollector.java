package org.dmfs.tags.range;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.scan.core.Token;

/**
 * Holds the result of one range: where it lies in the input and the {@link Token}s found in it.
 */
public abstract class ResultCollector
{
    private final List tokens = new ArrayList(8);


    public final void add(Token token)
    {
        tokens.add(token);
    }


    public final List getTokens()
    {
        return tokens;
    }


    /**
     * @return The offset of the first byte of the range.
     */
    public abstract long getStart();


    /**
     * @return The offset of the last byte of the range.
     */
    public abstract long getEnd();
}
