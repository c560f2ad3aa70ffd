package org.dmfs.index;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A {@link Key} that collects the text up to the end of the line and reports it, then goes on with the next line. The line break (LF or CRLF) is not part
 * of the text.
 */
public final class StringKey extends Key
{
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream(256);

    /**
     * The text of the last reported line.
     */
    private byte[] text = new byte[0];

    /**
     * Set by {@link #advance()}: the pending text is complete.
     */
    private boolean complete;


    public StringKey(KeyHandler handler)
    {
        super(handler);
    }


    @Override
    public byte[] bytes()
    {
        return text;
    }


    /**
     * Returns the text of the last reported line.
     */
    public String getText() throws UnsupportedEncodingException
    {
        return new String(text, "UTF-8");
    }


    /**
     * Tells whether the key holds no pending text, i.e. all it collected has been reported.
     */
    public boolean isFinished()
    {
        return pending.size() == 0;
    }


    /**
     * Completes the pending text without waiting for the line break: it is reported with the next byte the key takes (a line break in that byte ends it as
     * usual), or when the input ends.
     * 
     * @throws KeyException
     *             if there is no pending text to complete.
     */
    public void advance() throws KeyException
    {
        if (isFinished())
        {
            throw new KeyException("no pending text to complete");
        }
        complete = true;
    }


    @Override
    boolean match(int b)
    {
        if (b == '\n')
        {
            take();
            return true;
        }
        if (complete && b != '\r')
        {
            take();
            pending.write(b);
            return true;
        }
        pending.write(b);
        return false;
    }


    @Override
    boolean end()
    {
        if (isFinished())
        {
            return false;
        }
        take();
        return true;
    }


    /**
     * Moves the pending text into the reported text, without a trailing CR.
     */
    private void take()
    {
        byte[] line = pending.toByteArray();
        int length = line.length > 0 && line[line.length - 1] == '\r' ? line.length - 1 : line.length;
        text = new byte[length];
        System.arraycopy(line, 0, text, 0, length);
        pending.reset();
        complete = false;
    }


    @Override
    public void reset()
    {
        pending.reset();
        complete = false;
    }
}
