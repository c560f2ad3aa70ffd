package org.dmfs.xml.builder;

import org.dmfs.xml.ElementDescriptor;


/**
 * Reads an element as its own {@link org.dmfs.xml.QualifiedName}, ignoring its content. Writes an empty element.
 */
public final class QualifiedNameObjectBuilder extends AbstractObjectBuilder
{
	public final static QualifiedNameObjectBuilder INSTANCE = new QualifiedNameObjectBuilder();


	@Override
	public Object get(ElementDescriptor descriptor, Object recycled)
	{
		return descriptor.name;
	}
}
