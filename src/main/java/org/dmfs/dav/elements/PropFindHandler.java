/*
 * Parses and writes propfind bodies. Parsing sets the allprop or propname flag and merges any prop
 * and include maps into the PropFind. Writing picks a single form by priority: propname first,
 * then allprop with an optional include, and otherwise the explicit prop list.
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

final class PropFindHandler extends AbstractObjectBuilder
{

	@Override
	public Object updateChild(Object object, ElementDescriptor property, Object value, ParserContext context)
	{
		PropFind propFind = (PropFind) object;
		if (property == DavElements.prop || property == DavElements.include)
		{
			// The first map received is adopted as-is, and later prop or include maps are merged
			// into it. A request with both therefore keeps the union, and on a duplicate key the
			// later entry wins.
			if (propFind.properties == null)
			{
				propFind.properties = (Map) value;
			}
			else
			{
				propFind.properties.putAll((Map) value);
			}
		}
		else if (property == DavElements.allProp)
		{
			propFind.allProp = true;
		}
		else if (property == DavElements.propName)
		{
			propFind.propName = true;
		}

		return propFind;
	}

	@Override
	public Object get(ElementDescriptor property, Object context)
	{
		PropFind propFind;

		if (context != null)
		{
			propFind = (PropFind) context;
			propFind.recycle();
		}
		else
		{
			propFind = new PropFind();
		}

		return propFind;
	}

	@Override
	public void writeChildren(ElementDescriptor property, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
		PropFind propFind = (PropFind) object;
		// propname takes precedence, so a PropFind with both flags set writes only propname.
		if (propFind.propName)
		{
			writer.writeChild(DavElements.propName, null, context);
		}
		else if (propFind.allProp)
		{
			writer.writeChild(DavElements.allProp, null, context);
			// An include element is written only when the map holds at least one property.
			if (propFind.properties != null && propFind.properties.size() > 0)
			{
				writer.writeChild(DavElements.include, propFind.properties, context);
			}
		}
		else
		{
			writer.writeChild(DavElements.prop, propFind.properties, context);
		}
	}
}
