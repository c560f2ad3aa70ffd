/*
 * Builds and writes MultiStatus objects for the XML layer. When parsing, get supplies a fresh or
 * recycled instance, and updateChild receives each finished child, matched to known descriptors by
 * identity. When writing, responses are emitted in list order, followed by the description and the
 * sync token if they are set.
 */
package org.dmfs.dav.elements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dmfs.dav.sync.SyncProperties;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

final class MultiStatusHandler extends AbstractObjectBuilder
{
	@Override
	public Object updateChild(Object object, ElementDescriptor property, Object value, ParserContext context)
	{
		MultiStatus multiStatus = (MultiStatus) object;
		if (property == DavElements.response)
		{
			// The list is created lazily on the first response, with room for 32 entries. Because
			// recycle clears the list rather than dropping it, the same list carries over to the
			// next parse.
			List list = multiStatus.responses == null ? multiStatus.responses = new ArrayList<Response>(32) : multiStatus.responses;
			list.add((Response) value);
		}
		else if (property == SyncProperties.syncTokenProperty)
		{
			multiStatus.syncToken = value.toString();
		}
		else if (property == DavElements.responseDescription)
		{
			multiStatus.responseDescription = value.toString();
		}

		// Children that match none of the descriptors are ignored, and the same instance is
		// returned.
		return multiStatus;
	}

	@Override
	public Object get(ElementDescriptor property, Object context)
	{
		MultiStatus multiStatus;

		if (context != null)
		{
			multiStatus = (MultiStatus) context;
			// A supplied instance is cleared first, so responses and tokens from an earlier parse
			// cannot leak into this one.
			multiStatus.recycle();
		}
		else
		{
			multiStatus = new MultiStatus();
		}

		return multiStatus;
	}

	@Override
	public void writeChildren(ElementDescriptor property, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
		MultiStatus multiStatus = (MultiStatus) object;
		if (multiStatus.responses != null)
		{
			for (Iterator iterator = multiStatus.responses.iterator(); iterator.hasNext();)
			{
				Response response = (Response) iterator.next();
				writer.writeChild(DavElements.response, response, context);
			}
		}
		if (multiStatus.responseDescription != null)
		{
			writer.writeChild(DavElements.responseDescription, multiStatus.responseDescription, context);
		}
		if (multiStatus.syncToken != null)
		{
			writer.writeChild(SyncProperties.syncTokenProperty, multiStatus.syncToken, context);
		}
	}
}
