package org.dmfs.dav.requests;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;


/**
 * A calendar-multiget REPORT, or an addressbook-multiget REPORT if a CardDAV property is requested.
 */
public final class MultigetRequest extends MultiStatusRequest
{
	private static final String CARDDAV = "urn:ietf:params:xml:ns:carddav";

	private List<String> hrefs = new ArrayList<String>();


	public MultigetRequest(URI uri)
	{
		super(uri);
	}


	@Override
	public String getMethod()
	{
		return "REPORT";
	}


	/**
	 * Sets the resources to get, as URLs or paths.
	 */
	public void setHrefs(List<String> hrefs)
	{
		this.hrefs = hrefs;
	}


	@Override
	void writeBody(XmlWriter writer)
	{
		if (namespaces().contains(CARDDAV))
		{
			writer.open(CARDDAV, "addressbook-multiget");
		}
		else
		{
			writer.open("urn:ietf:params:xml:ns:caldav", "calendar-multiget");
		}
		prop(writer);
		for (String href : hrefs)
		{
			URI uri = URI.create(href);
			writer.text(DAV, "href", uri.isAbsolute() ? uri.getRawPath() : href);
		}
		writer.close();
	}
}
