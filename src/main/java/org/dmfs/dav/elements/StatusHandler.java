/*
 * Converts between the status line in an element's text and a numeric status code.
 */
package org.dmfs.dav.elements;

import java.io.IOException;

import org.dmfs.http2.HttpStatus;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

final class StatusHandler extends AbstractObjectBuilder
{

	@Override
	public Object updateText(Object object, String s)
	{
		// Surrounding whitespace, such as line breaks from formatting, is trimmed before parsing.
		// The resulting code reaches parent handlers as an Integer.
		return HttpStatus.parseStatusLine(s.trim());
	}

	@Override
	public void writeChildren(ElementDescriptor property, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
		// Writing expects an Integer code and turns it back into a full status line.
		writer.writeText(HttpStatus.toStatusLine(((Integer) object).intValue()), context);

	}
}
