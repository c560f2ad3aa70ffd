package org.dmfs.dav.elements;

import org.dmfs.http2.HttpMethod;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.ChildObjectBuilder;
import org.dmfs.xml.builder.MapObjectBuilder;
import org.dmfs.xml.builder.NumberObjectBuilder;
import org.dmfs.xml.builder.QualifiedNameObjectBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.dmfs.xml.builder.UriObjectBuilder;

/**
 * Shared element descriptors, each binding a DAV: qualified name to the builder that parses and
 * writes its content. Handlers compare descriptors by identity (==), so these instances must be
 * used rather than new descriptors with the same name. location, lockroot and locktoken wrap a
 * single href through ChildObjectBuilder, so their value is the URI of that href. prop, include,
 * set and remove build maps that the propfind, propstat and propertyupdate handlers adopt or
 * merge. status yields an Integer parsed from an HTTP status line, and timeout yields an Integer.
 */
public final class DavElements
{
	/**
	 * A constant for the safe and idempotent WebDAV PROPFIND method.
	 */
	public final static HttpMethod PROPFIND_METHOD = HttpMethod.ofSafeIdempotent("PROPFIND");

	/**
	 * A constant for the unsafe but idempotent WebDAV PROPPATCH method.
	 */
	public final static HttpMethod PROPPATCH_METHOD = HttpMethod.ofUnsafeIdempotent("PROPPATCH");

	/**
	 * A constant for the unsafe but idempotent WebDAV MKCOL method.
	 */
	public final static HttpMethod MKCOL_METHOD = HttpMethod.ofUnsafeIdempotent("MKCOL");

	/**
	 * The Property handler for the DAV:allProp element.
	 */
	public final static ElementDescriptor allProp = ElementDescriptor.create(QualifiedName.get("DAV:", "allprop"), QualifiedNameObjectBuilder.INSTANCE);

	/**
	 * The QName for the collection types.
	 */
	public final static QualifiedName collection = QualifiedName.get("DAV:", "collection");

	/**
	 * The property handler for the collection type.
	 */
	public final static ElementDescriptor collectionType = ElementDescriptor.create(collection, QualifiedNameObjectBuilder.INSTANCE);

	/**
	 * The property handler for the depth element.
	 */
	public final static ElementDescriptor depth = ElementDescriptor.create(QualifiedName.get("DAV:", "depth"), Depth.SERIALIZER);

	/**
	 * The property handler for the error element.
	 */
	public final static ElementDescriptor error = ElementDescriptor.create(QualifiedName.get("DAV:", "error"), ErrorElement.SERIALIZER);

	/**
	 * The property for the "exclusive" element of DAV:lockscope.
	 */
	public final static ElementDescriptor exclusiveScope = ElementDescriptor.create(LockScopes.exclusive, QualifiedNameObjectBuilder.INSTANCE);

	/**
	 * A property that handles the <code>DAV:href</code> element.
	 */
	public final static ElementDescriptor href = ElementDescriptor.create(QualifiedName.get("DAV:", "href"), UriObjectBuilder.INSTANCE);

	/**
	 * The property handler for the include element.
	 */
	public final static ElementDescriptor include = ElementDescriptor.create(QualifiedName.get("DAV:", "include"), MapObjectBuilder.INSTANCE);

	/**
	 * The property handler for the location element.
	 */
	public final static ElementDescriptor location = ElementDescriptor.create(QualifiedName.get("DAV:", "location"), new ChildObjectBuilder(href));

	/**
	 * The property handler for DAV:lockroot.
	 */
	public final static ElementDescriptor lockRoot = ElementDescriptor.create(QualifiedName.get("DAV:", "lockroot"), new ChildObjectBuilder(href));

	/**
	 * The property handler for the token element of DAV:locktoken.
	 */
	public final static ElementDescriptor lockToken = ElementDescriptor.create(QualifiedName.get("DAV:", "locktoken"), new ChildObjectBuilder(href));

	/**
	 * The property handler for the DAV:locktype element.
	 */
	public final static ElementDescriptor lockType = ElementDescriptor.create(QualifiedName.get("DAV:", "locktype"), QualifiedNameObjectBuilder.INSTANCE);

	/**
	 * Property that handles the <code>DAV:multistatus</code> element.
	 */
	public final static ElementDescriptor multiStatus = ElementDescriptor.create(QualifiedName.get("DAV:", "multistatus"), MultiStatus.SERIALIZER);

	/**
	 * A property handler for the <code>DAV:prop</code> element.
	 */
	public final static ElementDescriptor prop = ElementDescriptor.create(QualifiedName.get("DAV:", "prop"), MapObjectBuilder.INSTANCE);

	/**
	 * Property for the <code>DAV:propertyupdate</code> element.
	 */
	public final static ElementDescriptor propertyUpdate = ElementDescriptor.create(QualifiedName.get("DAV:", "propertyupdate"),
		PropertyUpdate.SERIALIZER);

	/**
	 * A property handler for <code>DAV:propfind</code> elements.
	 */
	public final static ElementDescriptor propFind = ElementDescriptor.create(QualifiedName.get("DAV:", "propfind"), PropFind.SERIALIZER);

	/**
	 * The property handler for the <code>DAV:propname</code> element.
	 */
	public final static ElementDescriptor propName = ElementDescriptor.create(QualifiedName.get("DAV:", "propname"), QualifiedNameObjectBuilder.INSTANCE);

	/**
	 * Property for the <code>DAV:propstat</code> element.
	 */
	public final static ElementDescriptor propStat = ElementDescriptor.create(QualifiedName.get("DAV:", "propstat"), PropStat.SERIALIZER);

	/**
	 * The property handler for the <code>DAV:remove</code> element.
	 */
	public static final ElementDescriptor remove = ElementDescriptor.create(QualifiedName.get("DAV:", "remove"), MapObjectBuilder.INSTANCE);

	/**
	 * Property for <code>DAV:response</code> elements.
	 */
	public final static ElementDescriptor response = ElementDescriptor.create(QualifiedName.get("DAV:", "response"), Response.SERIALIZER);

	/**
	 * Property for the <code>DAV:responsedescription</code> element.
	 */
	public final static ElementDescriptor responseDescription = ElementDescriptor.create(QualifiedName.get("DAV:", "responsedescription"),
		StringObjectBuilder.INSTANCE);

	/**
	 * The property handler for the <code>DAV:set</code> element.
	 */
	public static final ElementDescriptor set = ElementDescriptor.create(QualifiedName.get("DAV:", "set"), MapObjectBuilder.INSTANCE);

	/**
	 * The property for the "shared" element of DAV:lockscope.
	 */
	public final static ElementDescriptor sharedScope = ElementDescriptor.create(LockScopes.shared, QualifiedNameObjectBuilder.INSTANCE);

	/**
	 * Property for the <code>DAV:status</code> code.
	 */
	public final static ElementDescriptor status = ElementDescriptor.create(QualifiedName.get("DAV:", "status"), new StatusHandler());

	/**
	 * The property handler for the timeout element.
	 */
	public final static ElementDescriptor timeout = ElementDescriptor.create(QualifiedName.get("DAV:", "timeout"), NumberObjectBuilder.INTEGER);

	/**
	 * The property for the "write" element of DAV:locktype.
	 */
	public final static ElementDescriptor write = ElementDescriptor.create(LockTypes.write, QualifiedNameObjectBuilder.INSTANCE);

}
