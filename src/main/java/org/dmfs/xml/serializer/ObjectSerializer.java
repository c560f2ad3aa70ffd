/*
 * Writes an object tree as XML. setOutput attaches an XmlSerializer to the context and must run
 * before serialize, which reads it from there. register queues namespaces for the root element.
 * writeChild asks the descriptor's builder for attributes, then passes itself to the builder as
 * the ChildWriter, so nested values recurse back into writeChild.
 */
package org.dmfs.xml.serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.ObjectBuilder;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;


/**
 * Writes objects as XML through the {@link ObjectBuilder}s of their {@link ElementDescriptor}s. A <code>null</code> value or a
 * descriptor without builder gives an empty element.
 */
public final class ObjectSerializer implements ChildWriter
{
	public ObjectSerializer()
	{
	}


	/**
	 * Declares the namespace of the given descriptor on the root element.
	 */
	public static void register(SerializerContext context, ElementDescriptor descriptor)
	{
		if (descriptor.name.namespace != null)
		{
			// The ordered set drops duplicates, so each namespace is declared once, in
			// registration order.
			context.rootNamespaces.add(descriptor.name.namespace);
		}
	}


	public void setOutput(SerializerContext context, OutputStream out, String charset) throws IOException, SerializerException
	{
		try
		{
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			serializer.setOutput(out, charset);
			context.serializer = serializer;
			context.charset = charset;
		}
		catch (XmlPullParserException e)
		{
			throw new SerializerException("can not create an XML serializer", e);
		}
	}


	/**
	 * Writes a document with the given root element.
	 */
	public void serialize(SerializerContext context, ElementDescriptor root, Object value) throws IOException, SerializerException
	{
		XmlSerializer serializer = context.serializer;
		// Standalone is passed as null, so no standalone declaration is written.
		serializer.startDocument(context.charset, null);
		for (String namespace : context.rootNamespaces)
		{
			// Prefixes set before the first start tag are declared on the root element.
			serializer.setPrefix(context.prefix(namespace), namespace);
		}
		writeChild(root, value, context);
		serializer.endDocument();
		serializer.flush();
	}


	@Override
	public void writeChild(ElementDescriptor descriptor, Object value, SerializerContext context) throws IOException, SerializerException
	{
		XmlSerializer serializer = context.serializer;
		// A null value drops the builder, which gives an empty element with no attributes or
		// content.
		ObjectBuilder builder = value == null ? null : descriptor.builder;
		List<Object> attributes = new ArrayList<Object>(4);
		if (builder != null)
		{
			// collect the attributes first, their namespaces must be declared before the start tag
			builder.writeAttributes(value, (name, attributeValue, ctx) ->
			{
				// Names and values alternate in one list: even indices hold the QualifiedName, odd
				// ones its value.
				attributes.add(name);
				attributes.add(attributeValue);
			}, context);
		}

		// Every setPrefix call must come before startTag, since the pull serializer binds prefixes
		// to the next start tag.
		declare(context, descriptor.name.namespace);
		for (int i = 0; i < attributes.size(); i += 2)
		{
			declare(context, ((QualifiedName) attributes.get(i)).namespace);
		}

		serializer.startTag(descriptor.name.namespace, descriptor.name.name);
		for (int i = 0; i < attributes.size(); i += 2)
		{
			QualifiedName name = (QualifiedName) attributes.get(i);
			serializer.attribute(name.namespace, name.name, (String) attributes.get(i + 1));
		}
		if (builder != null)
		{
			builder.writeChildren(descriptor, value, this, context);
		}
		serializer.endTag(descriptor.name.namespace, descriptor.name.name);
	}


	@Override
	public void writeText(String text, SerializerContext context) throws IOException, SerializerException
	{
		context.serializer.text(text);
	}


	private static void declare(SerializerContext context, String namespace) throws IOException
	{
		// getPrefix with false only looks up, so a namespace already in scope, such as one
		// declared on the root, is not declared again.
		if (namespace != null && context.serializer.getPrefix(namespace, false) == null)
		{
			context.serializer.setPrefix(context.prefix(namespace), namespace);
		}
	}
}
