package org.dmfs.dav.caldav.filter;

import org.dmfs.dav.PropertySource;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.QualifiedNameObjectBuilder;

/**
 * Base class for all filter types.
 * 
 */
public abstract class Filter extends PropertySource
{
	/**
	 * The property for the <code>is-not-defined</code> element.
	 */
	static final ElementDescriptor isNotDefined = ElementDescriptor.create(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "is-not-defined"),
		QualifiedNameObjectBuilder.INSTANCE);


}
