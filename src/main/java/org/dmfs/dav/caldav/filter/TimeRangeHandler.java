/*
 * Writes a TimeRange's bounds as start and end attributes, using each DateTime's string form. A
 * null bound is left out, so a range without bounds becomes an empty time-range element.
 */
package org.dmfs.dav.caldav.filter;

import java.io.IOException;

import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.serializer.AttributeWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

final class TimeRangeHandler extends AbstractObjectBuilder
{

	@Override
	public void writeAttributes(Object object, AttributeWriter writer, SerializerContext context) throws IOException, SerializerException
	{
		TimeRange timeRange = (TimeRange) object;
		if (timeRange.startTime != null)
		{
			writer.writeAttribute(TimeRange.START, timeRange.startTime.toString(), context);
		}
		if (timeRange.endTime != null)
		{
			writer.writeAttribute(TimeRange.END, timeRange.endTime.toString(), context);
		}
	}
}
