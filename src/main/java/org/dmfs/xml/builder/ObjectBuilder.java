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
 * Turns an XML element into an object and an object into an XML element. Parsers call {@link #get(ElementDescriptor, Object)}
 * at the start tag, {@link #updateAttribute(ElementDescriptor, Object, QualifiedName, String, ParserContext)} for each
 * attribute, {@link #updateChild(Object, ElementDescriptor, Object, ParserContext)} for each child element,
 * {@link #updateText(Object, String)} once with the text of the element and {@link #finish(Object, ParserContext)} at the end
 * tag. Each call returns the (possibly replaced) object.
 */
public interface ObjectBuilder
{
	/**
	 * Returns the object to build for a new element.
	 * 
	 * @param recycled
	 *            An object of an earlier element that may be reused, or <code>null</code>.
	 */
	public Object get(ElementDescriptor descriptor, Object recycled) throws ParserException;


	public Object updateAttribute(ElementDescriptor descriptor, Object object, QualifiedName attribute, String value, ParserContext context)
		throws ParserException;


	public Object updateChild(Object object, ElementDescriptor child, Object childValue, ParserContext context) throws ParserException;


	/**
	 * Called once with all the text of the element, unless it has none but white space.
	 */
	public Object updateText(Object object, String text) throws ParserException;


	public Object finish(Object object, ParserContext context) throws ParserException;


	public void writeAttributes(Object object, AttributeWriter writer, SerializerContext context) throws IOException, SerializerException;


	public void writeChildren(ElementDescriptor descriptor, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException;


	/**
	 * Returns the descriptor to use for a child element that no {@link org.dmfs.xml.XmlContext} knows, or <code>null</code> to
	 * read it as text.
	 */
	public default ElementDescriptor getChildDescriptor(QualifiedName name)
	{
		return null;
	}
}
