/*
 * Opens a namespace-aware pull parser on a response body and wraps it in an ObjectPullParser that
 * subclasses read elements from. A response without an entity leaves both reader and stream null.
 */
package org.dmfs.davxml;

import java.io.IOException;
import java.io.InputStream;

import org.dmfs.dav.DavRequestHandler;
import org.dmfs.http2.ContentType;
import org.dmfs.http2.Response;
import org.dmfs.http2.ResponseEntity;
import org.dmfs.http.error.RequestException;
import org.dmfs.xml.pull.ElementPath;
import org.dmfs.xml.pull.ObjectPullParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base class for parsers that extract information from the XML response body of a HTTP response.
 */
public abstract class XmlResponseParser
{
	/**
	 * Empty path, used by subclasses when pulling the document's root element.
	 */
	protected final static ElementPath sharedReader = new ElementPath();

	protected final ObjectPullParser reader;
	/**
	 * The response body, closed by the subclass once the document has been read, which releases the connection.
	 */
	protected final InputStream stream;


	public XmlResponseParser(Response response, DavRequestHandler connection) throws IOException, RequestException
	{

		try
		{
			ResponseEntity entity = response.getEntity();
			if (entity == null)
			{
				// Both final fields need a value on every path, so they are set to null here.
				reader = null;
				stream = null;
			}
			else
			{
				ContentType contentType = entity.getContentType();
				if (contentType == null)
				{
					throw new IllegalArgumentException("Response doesn't contain content-type");
				}

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				// Namespace awareness lets DAV: elements be matched by namespace as well as by
				// name.
				factory.setNamespaceAware(true);

				XmlPullParser parser = factory.newPullParser();

				String charset = contentType.getCharset();
				stream = entity.getContent();
				try
				{
					// Falls back to UTF-8 when the content type names no charset.
					parser.setInput(stream, charset == null ? "UTF-8" : charset);
					reader = new ObjectPullParser(parser, connection);
				}
				catch (XmlPullParserException e)
				{
					// Closes the stream before rethrowing, since no subclass instance will exist
					// to close it later.
					stream.close();
					throw e;
				}
			}
		}
		catch (XmlPullParserException e)
		{
			// Parser setup failures reach callers as RequestException.
			throw new RequestException("can not read multistatus response", e);
		}
	}
}
