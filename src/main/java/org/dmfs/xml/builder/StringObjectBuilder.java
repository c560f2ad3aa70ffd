package org.dmfs.xml.builder;

import java.io.IOException;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;


/**
 * Reads the text of an element as a {@link String} and writes a value's {@link String} form as text. An element without text
 * gives <code>null</code>.
 */
public final class StringObjectBuilder extends AbstractObjectBuilder
{
	public final static StringObjectBuilder INSTANCE = new StringObjectBuilder();


	@Override
	public Object updateText(Object object, String text)
	{
		return text;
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
