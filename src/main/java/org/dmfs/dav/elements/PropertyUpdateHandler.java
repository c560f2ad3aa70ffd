/*
 * Parses and writes propertyupdate bodies made of set and remove instructions. While parsing, the
 * set maps are merged into one map and the remove maps into another. When writing, a non-empty set
 * element is emitted before a non-empty remove element.
 */
package org.dmfs.dav.elements;

import java.io.IOException;
import java.util.Map;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

/**
 * A serializer for property update elements.
 * 
 */
final class PropertyUpdateHandler extends AbstractObjectBuilder
{

	@Override
	public Object updateChild(Object object, ElementDescriptor property, Object value, ParserContext context)
	{
		PropertyUpdate propertyUpdate = (PropertyUpdate) object;

		if (property == DavElements.set)
		{
			// The first set map becomes the target. Each later map is copied into it and then
			// handed to the context for reuse, since its entries now live in the target.
			if (propertyUpdate.setProperties == null)
			{
				propertyUpdate.setProperties = (Map) value;
			}
			else
			{
				propertyUpdate.setProperties.putAll((Map) value);
				context.recycle(DavElements.set, (Map) value);
			}
		}
		// Remove maps are merged in the same way as set maps but into their own map, so a property
		// listed in several remove elements is kept once.
		if (property == DavElements.remove)
		{
			if (propertyUpdate.removeProperties == null)
			{
				propertyUpdate.removeProperties = (Map) value;
			}
			else
			{
				propertyUpdate.removeProperties.putAll((Map) value);
				context.recycle(DavElements.remove, (Map) value);
			}
		}

		return object;
	}

	@Override
	public Object get(ElementDescriptor property, Object context)
	{
		PropertyUpdate propertyUpdate;

		if (context != null)
		{
			// A supplied instance is reset through its recycle method before it is reused.
			propertyUpdate = ((PropertyUpdate) context);
			((PropertyUpdate) context).recycle();
		}
		else
		{
			propertyUpdate = new PropertyUpdate();
		}

		return propertyUpdate;
	}

	@Override
	public void writeChildren(ElementDescriptor property, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
		PropertyUpdate propertyUpdate = (PropertyUpdate) object;

		// A missing or empty map produces no element, so an update with nothing to set writes only
		// the remove element.
		if (propertyUpdate.setProperties != null && propertyUpdate.setProperties.size() > 0)
		{
			writer.writeChild(DavElements.set, propertyUpdate.setProperties, context);
		}
		if (propertyUpdate.removeProperties != null && propertyUpdate.removeProperties.size() > 0)
		{
			writer.writeChild(DavElements.remove, propertyUpdate.removeProperties, context);
		}
	}
}
