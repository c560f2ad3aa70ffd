package org.dmfs.http2;

/**
 * A sink that receives http headers, i.e. header-name/header-value pairs.
 * 
 */
public interface HeaderSink
{
	/**
	 * Called once per header name/value pair.
	 */
	public void setHeader(String name, String value);
}
