package org.dmfs.tags.range.simple;

import org.dmfs.tags.range.ResultCollector;

/**
 * The result of a range between a start key and an end key. Offsets are -1 until set.
 */
public final class SimpleResultCollector extends ResultCollector
{
    private final String startKey;
    private final String endKey;
    private long startOffset = -1;
    private long endOffset = -1;


    public SimpleResultCollector(String startKey, String endKey)
    {
        this.startKey = startKey;
        this.endKey = endKey;
    }


    public long getStartOffset()
    {
        return startOffset;
    }


    /**
     * @param startOffset
     *            The offset of the first byte of the start key.
     */
    public void setStartOffset(long startOffset)
    {
        this.startOffset = startOffset;
    }


    public long getEndOffset()
    {
        return endOffset;
    }


    /**
     * @param endOffset
     *            The offset of the last byte of the end key.
     */
    public void setEndOffset(long endOffset)
    {
        this.endOffset = endOffset;
    }


    @Override
    public long getStart()
    {
        return startOffset;
    }


    @Override
    public long getEnd()
    {
        return endOffset;
    }


    @Override
    public String toString()
    {
        return "SimpleResultCollector - startKey=" + startKey.trim() + ", endKey=" + endKey.trim() + ", range=" + startOffset + ".." + endOffset;
    }
}
