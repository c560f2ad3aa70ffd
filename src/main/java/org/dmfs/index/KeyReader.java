package org.dmfs.index;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an input once and feeds every byte to the registered {@link Key}s, in the order they were registered. Keys may be added and removed while a key
 * reports its match: a key added then takes the input from the next byte on, a key removed then no longer takes the current byte.
 */
public final class KeyReader
{
    private final InputStream input;
    private final List keys = new ArrayList();

    /**
     * The keys in the order they take the current byte; rebuilt after each change of {@link #keys}.
     */
    private Key[] order = new Key[0];
    private boolean changed;
    private int position = -1;


    public KeyReader(InputStream input)
    {
        this.input = input;
    }


    /**
     * Registers a key. It looks for its match afresh. A key that is registered already is left as it is.
     */
    public void add(Key key)
    {
        if (!key.registered)
        {
            key.activate();
            key.registered = true;
            keys.add(key);
            changed = true;
        }
    }


    /**
     * Unregisters a key.
     */
    public void remove(Node node)
    {
        if (keys.remove(node))
        {
            ((Key) node).registered = false;
            changed = true;
        }
    }


    /**
     * Unregisters all keys.
     */
    public void reset()
    {
        for (int i = 0, count = keys.size(); i < count; ++i)
        {
            ((Key) keys.get(i)).registered = false;
        }
        keys.clear();
        changed = true;
    }


    /**
     * Returns the offset of the byte read last, counted from 0; -1 before the first byte.
     */
    public int position()
    {
        return position;
    }


    /**
     * Reads the input to its end and hands each match to the handler of the key. The input is not closed.
     */
    public void read() throws IOException
    {
        InputStream in = new BufferedInputStream(input, 8192);
        int b;
        while ((b = in.read()) >= 0)
        {
            ++position;
            for (Key key : snapshot())
            {
                if (key.registered && key.feed(b))
                {
                    key.handler.scanKey(key);
                }
            }
        }
        for (Key key : snapshot())
        {
            if (key.registered && key.end())
            {
                key.handler.scanKey(key);
            }
        }
    }


    private Key[] snapshot()
    {
        if (changed)
        {
            order = (Key[]) keys.toArray(new Key[keys.size()]);
            changed = false;
        }
        return order;
    }
}
