/*
 * Parses and writes DAV:response elements. During parsing, each finished child is folded into a
 * Response: propstats are indexed by status and by property, while hrefs, status, location, error
 * and description are stored directly. Writing chooses between the status form, with every href
 * and one status, and the propstat form, with the first href and each propstat.
 */
package org.dmfs.dav.elements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.dav.DavRequestHandler;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

final class ResponseHandler extends AbstractObjectBuilder
{

	@Override
	public Object updateChild(Object object, ElementDescriptor property, Object value, ParserContext context)
	{
		Response response = (Response) object;
		if (property == DavElements.propStat)
		{
			PropStat propStat = (PropStat) value;
			// A 404 propstat is dropped only when the context is a request handler that declines
			// to keep not-found results. In any other context the propstat is kept.
			if (propStat.status == HttpURLConnection.HTTP_NOT_FOUND && context instanceof DavRequestHandler
				&& !((DavRequestHandler) context).keepNotFound())
			{
				// drop 404 propstats unless the request handler keeps them
				context.recycle(DavElements.propStat, propStat);
			}
			else
			{
				Map propsByName = response.propsByName == null ? (response.propsByName = new HashMap(16)) : response.propsByName;

				if (propStat.props != null)
				{
					// Every property in this propstat is mapped to it, so getProperty can find the
					// value by descriptor.
					for (ElementDescriptor property2 : (Set<ElementDescriptor>) propStat.props.keySet())
					{
						propsByName.put(property2, propStat);
					}
				}
				Map propStats = response.propStats == null ? (response.propStats = new HashMap(6)) : response.propStats;
				// Example: when two propstats both have status 200, put returns the first, which
				// goes back to the context for reuse while the second stays in the map. With no
				// earlier entry, put returns null and null is passed on.
				context.recycle(DavElements.propStat, propStats.put(propStat.status, propStat));
			}
		}
		else if (property == DavElements.href)
		{
			// Hrefs are appended in document order. The first one is the href that getHref returns
			// and the propstat form writes.
			response.hrefs.add((URI) value);
		}
		else if (property == DavElements.status)
		{
			response.status = ((Integer) value).intValue();
		}
		else if (property == DavElements.location)
		{
			response.location = (URI) value;
		}
		else if (property == DavElements.error)
		{
			response.error = (ErrorElement) value;
		}
		else if (property == DavElements.responseDescription)
		{
			response.responseDescription = value.toString();
		}
		return response;
	}

	@Override
	public Object get(ElementDescriptor property, Object context)
	{
		Response response;

		if (context != null)
		{
			response = (Response) context;
			// A supplied instance is cleared through recycle, which keeps its maps and list for
			// reuse.
			response.recycle();
		}
		else
		{
			response = new Response();
		}

		return response;
	}

	@Override
	public void writeChildren(ElementDescriptor property, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
		Response response = (Response) object;
		// a response carries either a status or a list of propstats
		if (response.status != -1)
		{
			for (URI href : (List<URI>) response.hrefs)
			{
				writer.writeChild(DavElements.href, href, context);
			}
			writer.writeChild(DavElements.status, response.status, context);
		}
		else
		{
			// Only the first href is written in this form; further hrefs are written only in the
			// status form.
			writer.writeChild(DavElements.href, (URI) response.hrefs.get(0), context);
			for (PropStat propStat : (Collection<PropStat>) response.propStats.values())
			{
				writer.writeChild(DavElements.propStat, propStat, context);
			}
		}
		// In both forms, error, description and location follow in that order.
		if (response.error != null)
		{
			writer.writeChild(DavElements.error, response.error, context);
		}
		if (response.responseDescription != null)
		{
			writer.writeChild(DavElements.responseDescription, response.responseDescription, context);
		}

		if (response.location != null)
		{
			writer.writeChild(DavElements.location, response.location, context);
		}
	}
}
