/*
 * Converts the text of a sync-level element to a SyncLevel through SyncLevel.fromValue when
 * parsing, and writes a SyncLevel back as its toString text when serializing.
 */
package org.dmfs.dav.sync;

import java.io.IOException;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

final class SyncLevelConverter extends AbstractObjectBuilder
{

    /**
     * Wraps the IllegalArgumentException for an unrecognized value in a ParserException, so it
     * surfaces as a parse error that carries the offending text.
     */
    private static SyncLevel parseSyncLevel(String content) throws ParserException
    {
        try
        {
            return SyncLevel.fromValue(content);
        }
        catch (IllegalArgumentException e)
        {
            // unknown value
            throw new ParserException("invalid sync-level value " + content, e);
        }
    }


    @Override
    public final Object updateText(Object state, String content) throws ParserException
    {
        return parseSyncLevel(content);
    }


    @Override
    public final void writeChildren(ElementDescriptor element, Object object, ChildWriter serializer, SerializerContext parseContext)
            throws IOException, SerializerException
    {
        serializer.writeText(((SyncLevel) object).toString(), parseContext);
    }
}
