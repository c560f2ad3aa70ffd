package org.dmfs.tags.range.simple;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.index.Key;
import org.dmfs.index.KeyHandler;
import org.dmfs.scan.core.ScannerFactory;
import org.dmfs.tags.range.ResultCollector;
import org.dmfs.tags.range.TagRangeDescriptor;
import org.dmfs.tags.range.TagRangeScanner;

/**
 * A {@link TagRangeDescriptor} that scans for keys between a start key and an end key.
 */
public final class SimpleTagRangeDescriptor extends TagRangeDescriptor
{
    /** The startKey of this range. */
    private final String startKey;

    /** The endKey of this range. */
    private final String endKey;

    /** The flags to use. */
    private final Integer flags;

    /** The tags associated with this range. */
    private final Set tags;


    /**
     * Create a {@link SimpleTagRangeDescriptor}.
     * 
     * @param pStartKey
     *            The start key.
     * @param pEndKey
     *            The end key.
     * @param pFlags
     *            Optional flags that are passed to the {@link org.dmfs.index.PrefixKey}s.
     */
    public SimpleTagRangeDescriptor(String pStartKey, String pEndKey, Integer pFlags)
    {
        startKey = pStartKey;
        endKey = pEndKey;
        flags = pFlags;
        // Tags are kept once each, as decided by the factories' equals and hashCode.
        tags = new HashSet();
    }


    @Override
    public final ResultCollector createState()
    {
        // Each call returns a new collector, so offsets from one scan are not shared with another.
        return new SimpleResultCollector(startKey, endKey);
    }


    /**
     * Add a tag to this range.
     * 
     * @param tag
     *            The tag to add.
     * @return This range.
     */
    public final TagRangeDescriptor addTag(ScannerFactory tag)
    {
        tags.add(tag);
        return this;
    }


    @Override
    public TagRangeScanner createScanner(KeyHandler in)
    {
        try
        {
            return new SimpleTagRangeScanner(startKey, endKey, in, this, flags);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException("Invalid encoding in key detected. startkey=" + startKey + ",endKey=" + endKey);
        }
    }


    @Override
    public final boolean handleMatch(ResultCollector result, TagRangeScanner scanner, Key matchedKeyScanner, long offset)
    {
        // Both casts require the scanner and the result to come from this descriptor's
        // createScanner and createState; other types raise a ClassCastException.
        SimpleTagRangeScanner simpleRangeScanner = (SimpleTagRangeScanner) scanner;
        SimpleResultCollector simpleScannerResult = (SimpleResultCollector) result;

        // Comparison is by identity, so the matched key scanner must be the very instance owned by
        // this range scanner.
        if (matchedKeyScanner == simpleRangeScanner.getStartScanner())
        {
            // -1 marks an unset offset. A start key may only match while no end offset is
            // recorded.
            if (simpleScannerResult.getEndOffset() != -1)
            {
                throw new IllegalStateException("StartScanner matched. endOffset must not be set before startOffset. Offset=" + offset);
            }

            // offset of the first character of the matched start key
            simpleScannerResult.setStartOffset(offset - (matchedKeyScanner.bytes().length - 1));
            // offset is the position of the key's last byte, so a 3-byte key ending at offset 10
            // starts at 10 - (3 - 1) = 8. A start match returns true and an end match returns
            // false.
            return true;
        }
        else if (matchedKeyScanner == simpleRangeScanner.getEndScanner())
        {
            if (simpleScannerResult.getStartOffset() == -1)
            {
                throw new IllegalStateException("EndScanner matched. endOffset must not be set before startOffset. Offset=" + offset);
            }
            // Unlike the start offset, the end offset is stored as reported, at the last byte of
            // the end key.
            simpleScannerResult.setEndOffset(offset);
            return false;
        }
        else
        {
            throw new IllegalArgumentException("Unknown scanner. Scanner=" + matchedKeyScanner);
        }
    }


    @Override
    public final Set getTags()
    {
        // This is a read-only view, and tags added later through addTag still show through it.
        return Collections.unmodifiableSet(tags);
    }


    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();

        result.append("SimpleTagRangeDescriptor").append(" - startKey=").append(startKey).append(", endKey=").append(endKey);

        return result.toString();
    }
}
