/*
 * Turns an HTTP response into a MultiStatusParser after checking that its entity declares an XML
 * content type. A missing entity or any other content type is rejected with an exception instead.
 */
package org.dmfs.davxml;

import java.io.IOException;

import org.dmfs.dav.DavRequestHandler;
import org.dmfs.http2.ContentType;
import org.dmfs.http2.Response;
import org.dmfs.http2.ResponseEntity;
import org.dmfs.http2.ResponseHandler;
import org.dmfs.http.error.RequestException;
import org.dmfs.http.error.TransportException;

/**
 * A {@link ResponseHandler} that accepts XML responses and returns a {@link MultiStatusParser} for them.
 */
public final class ResponseFactory implements ResponseHandler
{
	private final DavRequestHandler connection;


	public ResponseFactory(DavRequestHandler connection)
	{
		this.connection = connection;
	}


	@Override
	public final Object handle(Response response) throws IOException, RequestException, TransportException
	{
		ResponseEntity entity = response.getEntity();

		// application/xml or text/xml with utf-8, compared using ContentType.equals.
		ContentType[] types = { XmlContentTypes.applicationXml, XmlContentTypes.textXml };

		if (entity == null)
		{
			throw new NullPointerException("entity must not be null");
		}
		if (types.length == 0)
		{
			throw new IllegalArgumentException("no content types given");
		}
		boolean isContentTypeValid = false;
		ContentType contentType = entity.getContentType();
		// A null content type leaves the flag false and falls through to the TransportException.
		if (contentType != null)
		{
			for (ContentType type : types)
			{
				if (contentType.equals(type))
				{
					isContentTypeValid = true;
					break;
				}
			}
		}
		if (!isContentTypeValid)
		{
			throw new TransportException("invalid content-type '" + entity.getContentType() + "'");
		}

		// The parser takes over the response body stream.
		return new MultiStatusParser(response, connection);
	}
}
