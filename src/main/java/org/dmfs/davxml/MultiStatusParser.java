package org.dmfs.davxml;

import java.io.IOException;
import java.net.URI;

import org.dmfs.dav.DavRequestHandler;
import org.dmfs.dav.elements.DavElements;
import org.dmfs.dav.elements.MultiStatus;
import org.dmfs.dav.elements.Response;
import org.dmfs.http.error.RequestException;
import org.dmfs.xml.pull.ElementPath;
import org.dmfs.xml.parser.ParserException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A XmlParser that receives DAV:multistatus or DAV:response elements.
 */
public final class MultiStatusParser extends XmlResponseParser
{
	/**
	 * Responses are read as children of DAV:multistatus.
	 */
	private final static ElementPath multiStatusReader = new ElementPath(DavElements.multiStatus);
	private final URI baseUri;

	/**
	 * Set once {@link #readMultiStatus()} has read the rest of the document and closed the body.
	 */
	private boolean multiStatusRead;


	public MultiStatusParser(org.dmfs.http2.Response response, DavRequestHandler connection) throws IOException, RequestException
	{
		super(response, connection);
		// Kept so relative hrefs in the body resolve against the URI of this response.
		this.baseUri = response.getUri();
	}


	/**
	 * Returns <code>true</code> if there is at least one more DAV:response element to read.
	 */
	public final boolean hasResult() throws IOException, RequestException
	{
		try
		{
			// Advances to the next DAV:response inside DAV:multistatus; call before each
			// readResponse.
			return !multiStatusRead && reader.moveToNext(DavElements.response, multiStatusReader);
		}
		catch (XmlPullParserException e1)
		{
			throw new RequestException("can not read response", e1);
		}
		catch (ParserException e)
		{
			throw new RequestException("can not read response", e);
		}
	}


	/**
	 * Reads a single DAV:response element and returns its content as {@link Response} object.
	 */
	public final Response readResponse() throws IOException, RequestException
	{
		try
		{
			// The pull parser reads forward only, so each call consumes one DAV:response.
			Response response = (Response) reader.pull(DavElements.response, multiStatusReader);
			// Callers receive URIs already resolved against the response URI.
			response.resolveUris(this.baseUri);
			return response;
		}
		catch (XmlPullParserException e)
		{
			throw new RequestException("can not read response", e);
		}
		catch (ParserException e)
		{
			throw new RequestException("can not read response", e);
		}
	}


	/**
	 * Returns the content of the DAV:multistatus element.
	 */
	public final MultiStatus readMultiStatus() throws IOException, RequestException
	{
		try
		{
			// Pulls the whole element starting from the root path, so it cannot be mixed with
			// hasResult/readResponse on the same parser.
			MultiStatus multiStatus = (MultiStatus) reader.pull(DavElements.multiStatus, sharedReader);
			if (multiStatus == null)
			{
				// Null means the body held no DAV:multistatus element.
				throw new RequestException("can not read multistatus element!");
			}
			multiStatus.resolveUris(this.baseUri);
			return multiStatus;
		}
		catch (ParserException e)
		{
			// Both parser exceptions are wrapped so callers only handle IOException and
			// RequestException.
			throw new RequestException("can not read multistatus", e);
		}
		catch (XmlPullParserException e)
		{
			throw new RequestException("can not read multistatus", e);
		}
		finally
		{
			// the whole document has been read
			multiStatusRead = true;
			stream.close();
		}
	}
}
