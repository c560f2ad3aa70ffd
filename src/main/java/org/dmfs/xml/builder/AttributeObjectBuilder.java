package org.dmfs.xml.builder;

import java.io.IOException;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.AttributeWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;


/**
 * Reads an element as the {@link String} value of one of its attributes and writes a value as that attribute, like
 * <code>&lt;C:comp name="VEVENT"/&gt;</code>.
 */
public final class AttributeObjectBuilder extends AbstractObjectBuilder
{
	private final QualifiedName mAttribute;


	public AttributeObjectBuilder(QualifiedName attribute)
	{
		mAttribute = attribute;
	}


	@Override
	public Object updateAttribute(ElementDescriptor descriptor, Object object, QualifiedName attribute, String value, ParserContext context)
	{
		return attribute == mAttribute ? value : object;
	}


	@Override
	public void writeAttributes(Object object, AttributeWriter writer, SerializerContext context) throws IOException, SerializerException
	{
		if (object != null)
		{
			writer.writeAttribute(mAttribute, object.toString(), context);
		}
	}
}
