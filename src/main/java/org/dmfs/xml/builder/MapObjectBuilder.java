package org.dmfs.xml.builder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;


/**
 * Reads the children of an element into a {@link Map} from each child's {@link ElementDescriptor} to its value, and writes
 * each entry of a map as a child element.
 */
public final class MapObjectBuilder extends AbstractObjectBuilder
{
	public final static MapObjectBuilder INSTANCE = new MapObjectBuilder();


	@Override
	public Object get(ElementDescriptor descriptor, Object recycled)
	{
		if (recycled instanceof Map)
		{
			((Map<?, ?>) recycled).clear();
			return recycled;
		}
		return new LinkedHashMap<ElementDescriptor, Object>(16);
	}


	@SuppressWarnings("unchecked")
	@Override
	public Object updateChild(Object object, ElementDescriptor child, Object childValue, ParserContext context)
	{
		((Map<ElementDescriptor, Object>) object).put(child, childValue);
		return object;
	}


	@Override
	public void writeChildren(ElementDescriptor descriptor, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
		if (object != null)
		{
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet())
			{
				writer.writeChild((ElementDescriptor) entry.getKey(), entry.getValue(), context);
			}
		}
	}
}
