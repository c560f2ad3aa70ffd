/*
 * Describes one service element of the discovery XML, whose url attribute is set by reflection;
 * both descriptors register in the shared Provider context.
 */
package org.dmfs.android.asd.discovery;

import java.net.URI;
import java.util.List;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.dmfs.xml.builder.ListObjectBuilder;
import org.dmfs.xml.builder.annotations.Attribute;
import org.dmfs.xml.reflection.builder.ReflectionObjectBuilder;

public class Service
{
	public final static ElementDescriptor<Service> serviceProperty = ElementDescriptor.register(QualifiedName.get("service"),
		new ReflectionObjectBuilder<Service>(Service.class), Provider.registry);

	/**
	 * An authorities element becomes a list of strings, each entry built by StringObjectBuilder.
	 */
	public final static ElementDescriptor<List<String>> authoritiesProperty = ElementDescriptor.register(QualifiedName.get("authorities"),
		new ListObjectBuilder<String>(StringObjectBuilder.INSTANCE), Provider.registry);

	@Attribute(name = "url")
	public URI url;

}
