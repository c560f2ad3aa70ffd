/*
 * Describes a provider element of the discovery XML: a name attribute, a list of domain names and
 * a list of services, all filled in by reflection from the matching element names. The static
 * descriptors register builders in one shared context, so a providers element becomes a list of
 * Provider objects, a domains element becomes a list of strings and a services element becomes a
 * list of Service objects built by the descriptor in Service.
 */
package org.dmfs.android.asd.discovery;

import java.util.List;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.builder.AttributeObjectBuilder;
import org.dmfs.xml.builder.ListObjectBuilder;
import org.dmfs.xml.builder.annotations.Attribute;
import org.dmfs.xml.builder.annotations.Element;
import org.dmfs.xml.reflection.builder.ReflectionObjectBuilder;

public class Provider
{
	/**
	 * Shared XML context; the descriptors here and in Service and HandlerHolder all register into
	 * it, so their element names resolve against one another.
	 */
	public final static XmlContext registry = new XmlContext();

	public final static ElementDescriptor<Provider> providerProperty = ElementDescriptor.register(QualifiedName.get("provider"),
		new ReflectionObjectBuilder<Provider>(Provider.class), registry);

	public final static ElementDescriptor<List<Provider>> providersProperty = ElementDescriptor.register(QualifiedName.get("providers"),
		new ListObjectBuilder<Provider>(providerProperty), registry);

	/**
	 * A domain element yields only the string value of its name attribute, so the domains field
	 * ends up as a plain list of names.
	 */
	public final static ElementDescriptor<String> domainProperty = ElementDescriptor.register(QualifiedName.get("domain"),
		new AttributeObjectBuilder(QualifiedName.get("name")), registry);

	public final static ElementDescriptor<List<String>> domainsProperty = ElementDescriptor.register(QualifiedName.get("domains"),
		new ListObjectBuilder<String>(domainProperty), registry);

	/**
	 * Entries are built by Service.serviceProperty, which registers into this same registry; that
	 * shared registry is how the element name resolves.
	 */
	public final static ElementDescriptor<List<Service>> servicesProperty = ElementDescriptor.register(QualifiedName.get("services"),
		new ListObjectBuilder<Service>(Service.serviceProperty), registry);


	@Attribute(name = "name")
	public String name;

	@Element(name = "domains")
	public List<String> domains;

	@Element(name = "services")
	public List<Service> services;

}
