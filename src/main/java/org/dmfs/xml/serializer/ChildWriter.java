package org.dmfs.xml.serializer;

import java.io.IOException;

import org.dmfs.xml.ElementDescriptor;


/**
 * Writes the content of an element.
 */
public interface ChildWriter
{
	/**
	 * Writes a child element with the given value. A <code>null</code> value gives an empty element.
	 */
	public void writeChild(ElementDescriptor descriptor, Object value, SerializerContext context) throws IOException, SerializerException;


	public void writeText(String text, SerializerContext context) throws IOException, SerializerException;
}
