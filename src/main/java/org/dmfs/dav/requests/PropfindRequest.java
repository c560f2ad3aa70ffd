package org.dmfs.dav.requests;

import java.net.URI;


/**
 * A PROPFIND request for the properties added to it.
 */
public final class PropfindRequest extends MultiStatusRequest
{
	public PropfindRequest(URI uri)
	{
		super(uri);
	}


	public PropfindRequest(String uri)
	{
		super(URI.create(uri));
	}


	@Override
	public String getMethod()
	{
		return "PROPFIND";
	}


	/**
	 * Sets the Depth header: 0 for the resource only, 1 to add its members, anything else for the whole tree.
	 */
	public void setDepth(int depth)
	{
		setHeader("Depth", depth == 0 || depth == 1 ? String.valueOf(depth) : "infinity");
	}


	@Override
	void writeBody(XmlWriter writer)
	{
		writer.open(DAV, "propfind");
		prop(writer);
		writer.close();
	}
}
