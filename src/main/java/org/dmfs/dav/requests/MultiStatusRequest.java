package org.dmfs.dav.requests;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.MultiStatusHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;


/**
 * A request that asks for properties and gets a multistatus (207) in return: PROPFIND and the REPORTs. The responses are passed to the handler one by one;
 * those it doesn't take are kept for {@link #getResponses()}. The property objects given to {@link #addProperty(DavProperty)} are filled with the values of
 * the first response that carries them.
 */
public abstract class MultiStatusRequest extends DavRequest implements HttpEntityEnclosingRequest
{
	static final String DAV = "DAV:";

	private final List<DavProperty> properties = new ArrayList<DavProperty>();
	private MultiStatusHandler handler;
	private List<DavMultiStatus> responses = new ArrayList<DavMultiStatus>();
	private String syncToken;


	MultiStatusRequest(URI uri)
	{
		super(uri);
	}


	public final void addProperty(DavProperty property)
	{
		properties.add(property);
	}


	public final void setHandler(MultiStatusHandler handler)
	{
		this.handler = handler;
	}


	/**
	 * @return The responses the handler didn't take.
	 */
	public final Iterator<DavMultiStatus> getResponses()
	{
		return responses.iterator();
	}


	final String getSyncTokenValue()
	{
		return syncToken;
	}


	@Override
	public boolean isSafe()
	{
		return true;
	}


	@Override
	boolean isSuccess(int status)
	{
		return status == 207;
	}


	/**
	 * Writes the body of the request. {@link #prop(XmlWriter)} writes the requested properties.
	 */
	abstract void writeBody(XmlWriter writer);


	final void prop(XmlWriter writer)
	{
		writer.open(DAV, "prop");
		for (DavProperty property : properties)
		{
			writer.empty(property.getNamespace(), property.getName());
		}
		writer.close();
	}


	/**
	 * @return All namespaces of the requested properties, to be declared on the root element.
	 */
	final List<String> namespaces()
	{
		List<String> result = new ArrayList<String>();
		for (DavProperty property : properties)
		{
			result.add(property.getNamespace());
		}
		return result;
	}


	@Override
	public boolean expectContinue()
	{
		return false;
	}


	@Override
	public void setEntity(HttpEntity entity)
	{
		throw new UnsupportedOperationException("the body is made from the properties");
	}


	@Override
	public HttpEntity getEntity()
	{
		XmlWriter writer = new XmlWriter(namespaces());
		writeBody(writer);
		ByteArrayEntity entity = new ByteArrayEntity(writer.toBytes());
		entity.setContentType("application/xml; charset=utf-8");
		return entity;
	}


	@Override
	void handleEntity(HttpEntity entity) throws IOException
	{
		responses = new ArrayList<DavMultiStatus>();
		syncToken = null;
		if (entity == null)
		{
			return;
		}
		Document document;
		// the content can be read only once (a gzip stream can't be opened again), closing it releases the connection
		InputStream content = entity.getContent();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(content);
		}
		catch (Exception e)
		{
			throw new IOException("can't parse multistatus", e);
		}
		finally
		{
			content.close();
		}

		List<DavProperty> unfilled = new ArrayList<DavProperty>(properties);

		for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (isDav(node, "sync-token"))
			{
				syncToken = node.getTextContent().trim();
			}
			else if (isDav(node, "response"))
			{
				DavMultiStatus response = DavMultiStatus.read((Element) node, getURI(), unfilled);
				if (response != null && (handler == null || !handler.handleResponse(response)))
				{
					responses.add(response);
				}
			}
		}
	}


	private static boolean isDav(Node node, String name)
	{
		return node instanceof Element && DAV.equals(node.getNamespaceURI()) && name.equals(node.getLocalName());
	}
}
