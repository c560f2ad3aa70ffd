/*
 * Serializes a CompFilter into XML, with the component name becoming the name attribute. Its
 * children are either a single is-not-defined marker or an optional time-range followed by the
 * nested filters in array order.
 */
package org.dmfs.dav.caldav.filter;

import java.io.IOException;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.serializer.AttributeWriter;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

final class CompFilterHandler extends AbstractObjectBuilder
{
	@Override
	public void writeAttributes(Object object, AttributeWriter writer, SerializerContext context) throws IOException, SerializerException
	{
		CompFilter compFilter = (CompFilter) object;
		writer.writeAttribute(CompFilter.NAME, compFilter.componentName, context);

	}

	@Override
	public void writeChildren(ElementDescriptor property, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
		CompFilter compFilter = (CompFilter) object;
		// When notDefined is set, the time range and sub-filters are not written even if present.
		// The marker is passed a null value, so it comes out as an empty element.
		if (compFilter.notDefined)
		{
			writer.writeChild(Filter.isNotDefined, null, context);
		}
		else
		{
			if (compFilter.timeRange != null)
			{
				writer.writeChild(TimeRange.TIME_RANGE, compFilter.timeRange, context);
			}
			if (compFilter.filters != null)
			{
				for (FilterItem filterItem : compFilter.filters)
				{
					// Each item supplies its own descriptor, so prop-filter and comp-filter
					// entries can be mixed. Nested comp-filters are written by this same handler
					// class.
					writer.writeChild(filterItem.getProperty(), filterItem, context);
				}
			}
		}
	}
}
