package org.dmfs.scan.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

import org.dmfs.tags.range.ResultCollector;

/**
 * An {@link InputStream} that reads a prefix, then the bytes of each range of a file (from its first to its last byte) in the order of the list, then a
 * suffix.
 */
public final class RangeInputStream extends InputStream
{
    private final List ranges;
    private final RandomAccessFile file;
    private byte[] prefix = new byte[0];
    private byte[] suffix = new byte[0];

    /**
     * The part being read: -1 the prefix, 0 .. ranges.size() - 1 a range, ranges.size() the suffix.
     */
    private int part = -1;

    /**
     * The offset in the current part.
     */
    private long offset;


    public RangeInputStream(List ranges, RandomAccessFile file)
    {
        this.ranges = ranges;
        this.file = file;
    }


    public void setPrefix(byte[] prefix)
    {
        this.prefix = prefix;
    }


    public void setSuffix(byte[] suffix)
    {
        this.suffix = suffix;
    }


    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }


    @Override
    public int read(byte[] buffer, int off, int count) throws IOException
    {
        if (count == 0)
        {
            return 0;
        }
        while (part <= ranges.size())
        {
            long length = partLength();
            if (offset < length)
            {
                int n = (int) Math.min(count, length - offset);
                if (part == -1 || part == ranges.size())
                {
                    System.arraycopy(part == -1 ? prefix : suffix, (int) offset, buffer, off, n);
                }
                else
                {
                    file.seek(((ResultCollector) ranges.get(part)).getStart() + offset);
                    file.readFully(buffer, off, n);
                }
                offset += n;
                return n;
            }
            ++part;
            offset = 0;
        }
        return -1;
    }


    private long partLength()
    {
        if (part == -1)
        {
            return prefix.length;
        }
        if (part == ranges.size())
        {
            return suffix.length;
        }
        ResultCollector range = (ResultCollector) ranges.get(part);
        return range.getEnd() - range.getStart() + 1;
    }


    @Override
    public void close() throws IOException
    {
        file.close();
    }
}
