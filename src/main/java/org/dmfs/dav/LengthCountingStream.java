package org.dmfs.dav;

import java.io.OutputStream;

/**
 * An OutputStream used to determine the length of some data.
 */
final class LengthCountingStream extends OutputStream
{
    final AttachmentEntity owner;
    int count = 0;


    LengthCountingStream(AttachmentEntity owner)
    {
        this.owner = owner;
    }


    @Override
    public void write(int oneByte)
    {
        count++;
    }


    @Override
    public void write(byte[] buffer)
    {
        // write(byte[], int, int) is not overridden, so OutputStream's default routes it through
        // write(int), which counts each byte.
        count += buffer.length;
    }
}
