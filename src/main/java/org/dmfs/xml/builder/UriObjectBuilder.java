package org.dmfs.xml.builder;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;


/**
 * Reads a {@link URI}, either from the trimmed text of the element ({@link #INSTANCE}) or from a child element that gives a
 * {@link URI}, such as <code>DAV:href</code>.
 */
public final class UriObjectBuilder extends AbstractObjectBuilder
{
	public final static UriObjectBuilder INSTANCE = new UriObjectBuilder(null);

	private final ElementDescriptor mChild;


	/**
	 * Creates a builder that takes the {@link URI} of the given child element.
	 */
	public UriObjectBuilder(ElementDescriptor child)
	{
		mChild = child;
	}


	@Override
	public Object updateChild(Object object, ElementDescriptor child, Object childValue, ParserContext context)
	{
		return mChild != null && child == mChild ? childValue : object;
	}


	@Override
	public Object updateText(Object object, String text) throws ParserException
	{
		if (mChild != null)
		{
			return object;
		}
		try
		{
			return new URI(text.trim());
		}
		catch (URISyntaxException e)
		{
			throw new ParserException("invalid URI " + text, e);
		}
	}


	@Override
	public void writeChildren(ElementDescriptor descriptor, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
		if (mChild != null)
		{
			writer.writeChild(mChild, object, context);
		}
		else if (object != null)
		{
			writer.writeText(((URI) object).toASCIIString(), context);
		}
	}


	@Override
	public ElementDescriptor getChildDescriptor(QualifiedName name)
	{
		return mChild != null && mChild.name == name ? mChild : null;
	}
}
