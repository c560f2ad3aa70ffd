/*
 * Shared element descriptors for standard DAV resource properties. Each one pairs a qualified name
 * in the DAV: namespace with the builder that turns the element's text or children into a Java
 * value and writes that value back out.
 */
package org.dmfs.dav.elements;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.NumberObjectBuilder;
import org.dmfs.xml.builder.QualifiedNameObjectBuilder;
import org.dmfs.xml.builder.SetObjectBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;

public final class DavProperties
{

	public final static ElementDescriptor displayName = ElementDescriptor.create(QualifiedName.get("DAV:", "displayname"), StringObjectBuilder.INSTANCE);

	public final static ElementDescriptor contentLanguage = ElementDescriptor.create(QualifiedName.get("DAV:", "getcontentlanguage"),
		StringObjectBuilder.INSTANCE);

	/**
	 * Content length is built as a long, so sizes beyond the int range are kept intact.
	 */
	public final static ElementDescriptor contentLength = ElementDescriptor.create(QualifiedName.get("DAV:", "getcontentlength"),
		NumberObjectBuilder.LONG);

	/**
	 * Content type values are parsed into ContentType objects rather than kept as plain strings.
	 */
	public final static ElementDescriptor contentType = ElementDescriptor.create(QualifiedName.get("DAV:", "getcontenttype"), new ContentTypeHandler());

	public final static ElementDescriptor etag = ElementDescriptor.create(QualifiedName.get("DAV:", "getetag"), StringObjectBuilder.INSTANCE);

	/**
	 * The DAV:resourcetype property.
	 */
	public final static ElementDescriptor resourceType = ElementDescriptor.create(QualifiedName.get("DAV:", "resourcetype"), new SetObjectBuilder(
		QualifiedNameObjectBuilder.INSTANCE));

}
