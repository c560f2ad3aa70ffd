/*
 * Parses depth element text into a Depth value and writes the value back out as text through its
 * string form.
 */
package org.dmfs.dav.elements;

import java.io.IOException;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

final class DepthHandler extends AbstractObjectBuilder
{

	/**
	 * Depth.parse rejects unknown text with an IllegalArgumentException. That exception is wrapped
	 * in a ParserException that carries the rejected text, so bad input surfaces as an ordinary
	 * parse error.
	 */
	private static Depth parseDepth(String s) throws ParserException
	{
		try
		{
			return Depth.parse(s);
		}
		catch (IllegalArgumentException e)
		{
			throw new ParserException("invalid depth value " + s, e);
		}
	}

	@Override
	public Object updateText(Object context, String s) throws ParserException
	{
		return parseDepth(s);
	}

	@Override
	public void writeChildren(ElementDescriptor property, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
		writer.writeText(((Depth) object).toString(), context);
	}

}
