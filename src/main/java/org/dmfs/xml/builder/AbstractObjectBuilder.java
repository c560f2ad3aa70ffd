package org.dmfs.xml.builder;

import java.io.IOException;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.serializer.AttributeWriter;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;


/**
 * An {@link ObjectBuilder} that ignores attributes, children and text and writes nothing. Subclasses override what their
 * element needs, either {@link #get(ElementDescriptor, Object)} or {@link #create(ElementDescriptor, Object)} to make the
 * object.
 */
public abstract class AbstractObjectBuilder implements ObjectBuilder
{
	@Override
	public Object get(ElementDescriptor descriptor, Object recycled) throws ParserException
	{
		return create(descriptor, recycled);
	}


	/**
	 * Makes the object of a new element. Returns <code>null</code> unless overridden.
	 */
	public Object create(ElementDescriptor descriptor, Object recycled)
	{
		return null;
	}


	@Override
	public Object updateAttribute(ElementDescriptor descriptor, Object object, QualifiedName attribute, String value, ParserContext context)
		throws ParserException
	{
		return object;
	}


	@Override
	public Object updateChild(Object object, ElementDescriptor child, Object childValue, ParserContext context) throws ParserException
	{
		return object;
	}


	@Override
	public Object updateText(Object object, String text) throws ParserException
	{
		return object;
	}


	@Override
	public Object finish(Object object, ParserContext context) throws ParserException
	{
		return object;
	}


	@Override
	public void writeAttributes(Object object, AttributeWriter writer, SerializerContext context) throws IOException, SerializerException
	{
	}


	@Override
	public void writeChildren(ElementDescriptor descriptor, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
	}
}
