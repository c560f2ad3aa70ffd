package org.dmfs.davxml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import org.dmfs.http2.ContentType;
import org.dmfs.http2.RequestBody;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.serializer.ObjectSerializer;
import org.dmfs.xml.serializer.SerializerContext;

/**
 * A RequestBody that serializes a payload object to an XML request body. The content length is not known in advance.
 */
public final class XmlRequestBody implements RequestBody
{
	private final ElementDescriptor resource;
	/**
	 * Raw type; writeTo casts elements to ElementDescriptor, and any other type ends up as an
	 * IOException.
	 */
	private final Collection properties;
	private final Object payload;
	private final XmlContext context;


	/**
	 * Create a new XML RequestBody that serializes the given payload object.
	 * 
	 * @param context
	 *            The {@link XmlContext} to use to create the XML body.
	 * @param commandInstruction
	 *            The descriptor of the root element.
	 * @param payload
	 *            The payload object to serialize.
	 * @param firstEntities
	 *            Additional {@link ElementDescriptor}s that are registered with the serializer first.
	 */
	@SuppressWarnings("unchecked")
	public XmlRequestBody(XmlContext context, ElementDescriptor commandInstruction, Object payload, Collection firstEntities)
	{
		this.resource = commandInstruction;
		this.payload = payload;
		this.context = context;
		// Stored without copying, so changes made before writeTo are serialized.
		this.properties = firstEntities;
	}


	@Override
	public final ContentType getContentType()
	{
		// The utf-8 charset of this type is also used for the writer output, so header and bytes
		// agree.
		return XmlContentTypes.applicationXml;
	}


	@SuppressWarnings("unchecked")
	@Override
	public final void writeTo(OutputStream outputStream) throws IOException
	{
		try
		{
			// A fresh context per call, so registrations do not accumulate across repeated writes.
			SerializerContext serializer = new SerializerContext(context);
			ObjectSerializer writer = new ObjectSerializer();

			/*
			 * Register the additional element descriptors, if there are any.
			 */
			if (properties != null)
			{
				// Registered before serializing so the serializer knows these descriptors when
				// writing the payload. Null means none.
				for (ElementDescriptor firstProperty : (Collection<ElementDescriptor>) properties)
				{
					ObjectSerializer.register(serializer, firstProperty);
				}
			}

			/*
			 * Initialize the XML stream writer.
			 */
			writer.setOutput(serializer, outputStream, getContentType().getCharset());

			/*
			 * And finally serialize the payload.
			 */
			writer.serialize(serializer, resource, payload);
		}
		catch (Exception e)
		{
			// Every failure, including runtime exceptions, surfaces as an IOException with the
			// cause attached.
			throw new IOException("can not serialize to xml", e);
		}
	}


	@Override
	public final long getContentLength()
	{
		// -1 marks an unknown length; the size is only known after serializing.
		return -1;
	}

}
