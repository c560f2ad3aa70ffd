/*
 * Parses and writes propstat elements. updateChild stores each recognized child as it completes,
 * finish then validates the result, and get supplies a recycled or new PropStat. Writing always
 * emits prop and status, then error and description when present.
 */
package org.dmfs.dav.elements;

import java.io.IOException;
import java.util.Map;

import org.dmfs.dav.DavRequestHandler;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

final class PropStatHandler extends AbstractObjectBuilder
{

	@Override
	public Object updateChild(Object object, ElementDescriptor property, Object value, ParserContext context)
	{
		PropStat propStat = (PropStat) object;
		if (property == DavElements.prop)
		{
			// hand the previous property map back to the context for reuse
			context.recycle(DavElements.prop, propStat.props);
			propStat.props = (Map) value;
		}
		else if (property == DavElements.status)
		{
			// The status handler delivers the parsed code as an Integer, which is unboxed here.
			propStat.status = ((Integer) value).intValue();
		}
		else if (property == DavElements.error)
		{
			propStat.error = (ErrorElement) value;
		}
		else if (property == DavElements.responseDescription)
		{
			propStat.responseDescription = value.toString();
		}
		return propStat;
	}

	@Override
	public Object finish(Object object, ParserContext context) throws ParserException
	{
		PropStat propStat = (PropStat) object;
		// for clients DAV:prop and DAV:status are required!
		boolean clientMode = (context instanceof DavRequestHandler) ? ((DavRequestHandler) context).isClientMode() : true;

		// Example: a propstat without a status, parsed with a request handler in server mode, ends
		// up with status 200. A context that is not a request handler counts as client mode, so
		// the same input is rejected there.
		if (propStat.status == -1)
		{
			// no <DAV:status> element
			if (clientMode)
			{
				throw new ParserException("<propstat> must contain a status element!");
			}
			else
			{
				// set to the default value
				propStat.status = 200;
			}
		}
		// A missing prop is rejected only in client mode; in server mode props may stay null.
		if (clientMode && (propStat.props == null))
		{
			// in client mode the <DAV:prop> element is required
			throw new ParserException("<propstat> must contain a prop element!");
		}
		return propStat;
	}

	@Override
	public Object get(ElementDescriptor property, Object context)
	{
		PropStat propStat;

		if (context != null)
		{
			propStat = (PropStat) context;
			propStat.recycle();
			// recycle only clears the map, so the reference is dropped as well. props then stays
			// null until a prop child arrives, which lets finish detect a missing prop element.
			propStat.props = null;
		}
		else
		{
			propStat = new PropStat();
		}
		return propStat;
	}

	@Override
	public void writeChildren(ElementDescriptor property, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
		PropStat propStat = (PropStat) object;
		writer.writeChild(DavElements.prop, propStat.props, context);
		writer.writeChild(DavElements.status, propStat.status, context);
		if (propStat.error != null)
		{
			writer.writeChild(DavElements.error, propStat.error, context);
		}
		if (propStat.responseDescription != null)
		{
			writer.writeChild(DavElements.responseDescription, propStat.responseDescription, context);
		}
	}
}
