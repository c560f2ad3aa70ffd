package org.dmfs.xml;

import org.dmfs.xml.builder.ObjectBuilder;


/**
 * Describes an XML element: its name and the {@link ObjectBuilder} that turns the element into an object of type
 * <code>T</code> and back. Descriptors are compared by identity.
 * 
 * @param <T>
 *            The type of the objects the builder makes.
 */
public final class ElementDescriptor<T>
{
	/**
	 * The name of the element.
	 */
	public final QualifiedName name;

	/**
	 * The builder of the element, may be <code>null</code> for elements that carry no value.
	 */
	public final ObjectBuilder builder;


	private ElementDescriptor(QualifiedName name, ObjectBuilder builder)
	{
		this.name = name;
		this.builder = builder;
	}


	/**
	 * Returns a descriptor that is not registered anywhere. Parsers use it for elements that no context knows.
	 */
	public static <T> ElementDescriptor<T> unregistered(QualifiedName name, ObjectBuilder builder)
	{
		return new ElementDescriptor<T>(name, builder);
	}


	/**
	 * Creates a descriptor and registers it in the default {@link XmlContext}, so parsers map elements of that name to it.
	 */
	public static <T> ElementDescriptor<T> create(QualifiedName name, ObjectBuilder builder)
	{
		return register(name, builder, XmlContext.DEFAULT);
	}


	/**
	 * Creates a descriptor and registers it in the default {@link XmlContext}.
	 */
	public static <T> ElementDescriptor<T> register(QualifiedName name, ObjectBuilder builder)
	{
		return register(name, builder, XmlContext.DEFAULT);
	}


	/**
	 * Creates a descriptor and registers it in the given {@link XmlContext}.
	 */
	public static <T> ElementDescriptor<T> register(QualifiedName name, ObjectBuilder builder, XmlContext context)
	{
		ElementDescriptor<T> result = new ElementDescriptor<T>(name, builder);
		context.register(result, null);
		return result;
	}


	/**
	 * Creates a descriptor that applies only to children of the given parent element, registered in the default
	 * {@link XmlContext}.
	 */
	public static <T> ElementDescriptor<T> register(QualifiedName name, ObjectBuilder builder, ElementDescriptor<?> parent)
	{
		ElementDescriptor<T> result = new ElementDescriptor<T>(name, builder);
		XmlContext.DEFAULT.register(result, parent);
		return result;
	}


	/**
	 * Creates a descriptor that applies only to children of the given parent element, like
	 * {@link #register(QualifiedName, ObjectBuilder, ElementDescriptor)}.
	 */
	public static <T> ElementDescriptor<T> registerWithParent(QualifiedName name, ObjectBuilder builder, ElementDescriptor<?> parent)
	{
		return register(name, builder, parent);
	}


	@Override
	public String toString()
	{
		return name.toString();
	}
}
