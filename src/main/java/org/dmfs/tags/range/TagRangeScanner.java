package org.dmfs.tags.range;

import org.dmfs.keyscanner.KeyScanner;

/**
 * Hands out the key scanners of one range in turn. reset returns the scanner to its starting state
 * so the same instance can scan again.
 */
public abstract class TagRangeScanner
{
    /**
     * Get the next {@link KeyScanner} to be scanned.
     * 
     * @return The next key scanner.
     */
    public abstract KeyScanner nextScanner();


    /**
     * @return The scanner that belongs to the current state.
     */
    public abstract KeyScanner currentScanner();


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
