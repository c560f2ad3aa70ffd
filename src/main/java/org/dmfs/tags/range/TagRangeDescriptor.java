package org.dmfs.tags.range;

import java.util.Set;

import org.dmfs.index.Key;
import org.dmfs.index.KeyHandler;

/**
 * Describes a range of input bounded by keys and the tags scanned within it. Subclasses supply the
 * matching scanner and the result collector that together track one scan.
 */
public abstract class TagRangeDescriptor
{
    /**
     * Create a state object to hold the scanner's result during the scan process.
     */
    public abstract ResultCollector createState();


    /**
     * Create a scanner for the given stream.
     */
    public abstract TagRangeScanner createScanner(KeyHandler in);


    /**
     * Handle a match.
     * 
     * @param result
     *            The result object.
     * @param scanner
     *            The calling scanner.
     * @param matchedKeyScanner
     *            The matched key scanner.
     * @param offset
     *            The offset.
     */
    public abstract boolean handleMatch(ResultCollector result, TagRangeScanner scanner, Key matchedKeyScanner, long offset);


    /**
     * Get the set of {@link org.dmfs.scan.core.ScannerFactory}s associated with this range.
     * 
     * @return A {@link Set} of {@link org.dmfs.scan.core.ScannerFactory}s.
     */
    public abstract Set getTags();
}
