package org.dmfs.xml.serializer;

import java.io.IOException;

import org.dmfs.xml.QualifiedName;


/**
 * Writes the attributes of an element.
 */
public interface AttributeWriter
{
	public void writeAttribute(QualifiedName name, String value, SerializerContext context) throws IOException, SerializerException;
}
