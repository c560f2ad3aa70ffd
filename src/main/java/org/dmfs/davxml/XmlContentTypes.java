/*
 * Shared XML content types with a utf-8 charset, used to check responses and to label request
 * bodies.
 */
package org.dmfs.davxml;

import org.dmfs.http2.ContentType;

/**
 * Contains some common XML content types.
 */
public final class XmlContentTypes
{
	public final static ContentType applicationXml = new ContentType("application/xml", ContentType.charsetParameter("utf-8"));
	public final static ContentType textXml = new ContentType("text/xml", ContentType.charsetParameter("utf-8"));

}
