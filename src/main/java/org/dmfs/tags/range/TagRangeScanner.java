package org.dmfs.tags.range;

import org.dmfs.index.Key;

/**
 * Hands out the key scanners of one range in turn. reset returns the scanner to its starting state
 * so the same instance can scan again.
 */
public abstract class TagRangeScanner
{
    /**
     * Get the next {@link Key} to be scanned.
     * 
     * @return The next key scanner.
     */
    public abstract Key nextScanner();


    /**
     * @return The scanner that belongs to the current state.
     */
    public abstract Key currentScanner();


    /**
     * Get the {@link TagRangeDescriptor} that created this scanner.
     * 
     * @return The {@link TagRangeDescriptor} that instantiated this TagRangeScanner.
     */
    public abstract TagRangeDescriptor getDescriptor();


    /**
     * Reset the scanner state so it can be reused.
     */
    public abstract void reset();
}
