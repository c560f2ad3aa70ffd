/*
 * Adapts a MimeDirContent to an HttpEntity so that it can be sent as a request body. The content
 * type comes straight from the content. The length is measured once by writing the whole content
 * into a LengthCountingStream, and the result is cached. The body is sent only through writeTo,
 * because getContent returns null.
 */
package org.dmfs.dav;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.dmfs.mimedir.MimeDirContent;

/**
 * Wrapper for a {@link MimeDirContent} that implements {@link HttpEntity}.
 */
public final class AttachmentEntity implements HttpEntity
{
    private final MimeDirContent content;
    private int cachedLength = 0;


    public AttachmentEntity(MimeDirContent content)
    {
        this.content = content;
    }


    @Override
    public boolean isRepeatable()
    {
        return true;
    }


    @Override
    public boolean isChunked()
    {
        return false;
    }


    @Override
    public long getContentLength()
    {
        // A cached length of 0 means "not measured yet". Empty content, or an IOException during
        // measuring, leaves it at 0, so each later call writes the content to the counter again.
        if (cachedLength == 0)
        {
            LengthCountingStream counter = new LengthCountingStream(this);
            try
            {
                content.writeTo(counter);
                // LengthCountingStream keeps an int count, so the cached length is limited to the
                // int range before it is widened to long.
                cachedLength = counter.count;
            }
            catch (IOException e)
            {
                // can't do much about it
                e.printStackTrace();
            }
        }
        return cachedLength;
    }


    @Override
    public Header getContentType()
    {
        return new BasicHeader("Content-type", content.getContentType());
    }


    @Override
    public Header getContentEncoding()
    {
        // not supported
        return null;
    }


    @Override
    public InputStream getContent() throws IOException, IllegalStateException
    {
        // not supported
        return null;
    }


    @Override
    public void writeTo(OutputStream outstream) throws IOException
    {
        BufferedOutputStream buffered = new BufferedOutputStream(outstream);
        content.writeTo(buffered);
        // The buffer holds bytes until it fills, so without this flush the tail of the content
        // would never reach outstream. The stream is flushed but not closed, which leaves
        // outstream open for the caller.
        buffered.flush();
    }


    @Override
    public boolean isStreaming()
    {
        return false;
    }


    @Override
    public void consumeContent() throws IOException
    {
        // do nothing
    }

}
