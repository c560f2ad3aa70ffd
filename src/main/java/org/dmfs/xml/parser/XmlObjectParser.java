package org.dmfs.xml.parser;

import java.io.IOException;

import android.util.AttributeSet;

import org.dmfs.lookup.Resolver;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;


/**
 * Reads an XML document into objects. Each element is built by the {@link ObjectBuilder} of its {@link ElementDescriptor}. The
 * descriptor of a child element is the one registered for its parent, else the global one of the registry in use or of the
 * default {@link XmlContext}, else the one the parent's builder names. Elements that nothing knows are read as text.
 */
public final class XmlObjectParser
{
	private final XmlPullParser mParser;

	private final Resolver mResolver;

	private XmlContext mRegistry = XmlContext.DEFAULT;


	/**
	 * @param parser
	 *            A namespace aware parser.
	 * @param resolver
	 *            Resolves attribute values, such as resource references, or <code>null</code> to take them as they are.
	 */
	public XmlObjectParser(XmlPullParser parser, Resolver resolver)
	{
		mParser = parser;
		mResolver = resolver;
	}


	/**
	 * Looks up descriptors in the given registry before the default one.
	 */
	public void useRegistry(XmlContext registry)
	{
		mRegistry = registry;
	}


	/**
	 * Reads the root element of the document, which must have the name of the given descriptor.
	 */
	public Object parse(ElementDescriptor root, ParserContext context) throws XmlPullParserException, IOException, ParserException
	{
		int event = mParser.getEventType();
		while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT)
		{
			event = mParser.next();
		}
		if (event == XmlPullParser.END_DOCUMENT)
		{
			throw new ParserException("the document has no root element");
		}
		if (currentName() != root.name)
		{
			throw new ParserException("expected root element " + root.name + " but found " + currentName());
		}
		return readElement(root, context);
	}


	/**
	 * Reads the element at the current start tag up to and including its end tag.
	 */
	public Object readElement(ElementDescriptor descriptor, ParserContext context) throws XmlPullParserException, IOException,
		ParserException
	{
		ObjectBuilder builder = descriptor.builder;
		Object object = null;
		if (builder != null)
		{
			object = builder.get(descriptor, null);
			for (int i = 0, count = mParser.getAttributeCount(); i < count; ++i)
			{
				String value = mParser.getAttributeValue(i);
				if (mParser instanceof AttributeSet && ((AttributeSet) mParser).getAttributeResourceValue(i, 0) != 0)
				{
					// a compiled resource keeps the reference by name ("@xml/name") beside its id
					value = "@" + ((AttributeSet) mParser).getAttributeResourceValue(i, 0);
				}
				String resolved = mResolver == null ? null : mResolver.resolve(value);
				object = builder.updateAttribute(descriptor, object, QualifiedName.get(mParser.getAttributeNamespace(i), mParser.getAttributeName(i)),
					resolved == null ? value : resolved, context);
			}
		}
		return readContent(descriptor, object, context);
	}


	/**
	 * Reads the children and the text of the current element into the given object up to and including the end tag of the
	 * element and returns the finished object.
	 */
	public Object readContent(ElementDescriptor descriptor, Object object, ParserContext context) throws XmlPullParserException, IOException,
		ParserException
	{
		ObjectBuilder builder = descriptor.builder;
		StringBuilder text = null;
		int event;
		while ((event = mParser.next()) != XmlPullParser.END_TAG)
		{
			if (event == XmlPullParser.START_TAG)
			{
				ElementDescriptor child = childDescriptor(descriptor, currentName());
				Object value = readElement(child, context);
				if (builder != null)
				{
					object = builder.updateChild(object, child, value, context);
				}
			}
			else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF)
			{
				text = text == null ? new StringBuilder(mParser.getText()) : text.append(mParser.getText());
			}
			else if (event == XmlPullParser.END_DOCUMENT)
			{
				throw new ParserException("unexpected end of document in " + descriptor.name);
			}
		}
		if (builder == null)
		{
			return null;
		}
		if (text != null && text.toString().trim().length() > 0)
		{
			object = builder.updateText(object, text.toString());
		}
		return builder.finish(object, context);
	}


	private ElementDescriptor childDescriptor(ElementDescriptor parent, QualifiedName name)
	{
		ElementDescriptor result = mRegistry.get(parent, name);
		if (result == null)
		{
			result = XmlContext.DEFAULT.get(parent, name);
		}
		if (result == null)
		{
			result = mRegistry.get(null, name);
		}
		if (result == null)
		{
			result = XmlContext.DEFAULT.get(null, name);
		}
		if (result == null && parent.builder != null)
		{
			result = parent.builder.getChildDescriptor(name);
		}
		return result == null ? ElementDescriptor.unregistered(name, StringObjectBuilder.INSTANCE) : result;
	}


	private QualifiedName currentName()
	{
		return QualifiedName.get(mParser.getNamespace(), mParser.getName());
	}
}
