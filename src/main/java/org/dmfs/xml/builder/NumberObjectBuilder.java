/*
 * Parses an element's trimmed text into an Integer or a Long, depending on which of the two shared
 * instances is used, and writes a non-null value back as its toString text.
 */
package org.dmfs.xml.builder;

import java.io.IOException;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;


/**
 * Reads the trimmed text of an element as a decimal {@link Integer} or {@link Long} and writes numbers as text.
 */
public final class NumberObjectBuilder extends AbstractObjectBuilder
{
	public final static NumberObjectBuilder INTEGER = new NumberObjectBuilder(false);

	public final static NumberObjectBuilder LONG = new NumberObjectBuilder(true);

	private final boolean mLong;


	private NumberObjectBuilder(boolean isLong)
	{
		mLong = isLong;
	}


	@Override
	public Object updateText(Object object, String text) throws ParserException
	{
		try
		{
			// The Object casts stop the conditional from unboxing both sides to long, which would
			// make INTEGER return Long; trimming lets " 42 " parse as 42.
			return mLong ? (Object) Long.valueOf(text.trim()) : (Object) Integer.valueOf(text.trim());
		}
		catch (NumberFormatException e)
		{
			// Overflow also lands here, as "2147483648" does for INTEGER.
			throw new ParserException("invalid number " + text, e);
		}
	}


	@Override
	public void writeChildren(ElementDescriptor descriptor, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
		if (object != null)
		{
			writer.writeText(object.toString(), context);
		}
	}
}
