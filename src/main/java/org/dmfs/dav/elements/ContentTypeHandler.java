/*
 * Turns the text of a getcontenttype element into a ContentType object when parsing, and writes
 * that object's string form back as text when serializing.
 */
package org.dmfs.dav.elements;

import java.io.IOException;

import org.dmfs.http2.ContentType;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

final class ContentTypeHandler extends AbstractObjectBuilder
{

	@Override
	public Object updateText(Object context, String value)
	{
		return new ContentType(value);
	}

	@Override
	public void writeChildren(ElementDescriptor property, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
		ContentType contentType = (ContentType) object;
		// A null value writes no text at all, which leaves the element empty.
		if (contentType != null)
		{
			writer.writeText(contentType.toString(), context);
		}
	}
}
