/*
 * Maps attributes and child elements onto annotated fields of a plain class. The constructor scans
 * the class and its superclasses once into two name-to-field maps. get makes a fresh instance for
 * every element, updateAttribute converts the attribute text before storing it, and updateChild
 * stores the child's built value unchanged. Both lookups go by local name only.
 */
package org.dmfs.xml.reflection.builder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.builder.annotations.Attribute;
import org.dmfs.xml.builder.annotations.Element;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;


/**
 * Builds an object of a class through its constructor without arguments and fills its fields: a field marked with
 * {@link Attribute} takes the value of that attribute (as {@link String}, <code>int</code>, <code>long</code>,
 * <code>boolean</code> or {@link URI}), a field marked with {@link Element} takes the value of the child element with that
 * local name.
 * 
 * @param <T>
 *            The class of the objects.
 */
public final class ReflectionObjectBuilder<T> extends AbstractObjectBuilder
{
	private final Class<T> mClass;

	private final Map<String, Field> mAttributeFields = new HashMap<String, Field>(8);

	private final Map<String, Field> mElementFields = new HashMap<String, Field>(8);


	public ReflectionObjectBuilder(Class<T> clazz)
	{
		mClass = clazz;
		// Walks from the given class up to, but not including, Object, so inherited fields count;
		// when two fields carry the same name, the one in the higher class is put last and wins.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				Attribute attribute = field.getAnnotation(Attribute.class);
				if (attribute != null)
				{
					// Lets later set calls write private fields.
					field.setAccessible(true);
					mAttributeFields.put(attribute.name(), field);
				}
				Element element = field.getAnnotation(Element.class);
				if (element != null)
				{
					field.setAccessible(true);
					mElementFields.put(element.name(), field);
				}
			}
		}
	}


	@Override
	public Object get(ElementDescriptor descriptor, Object recycled) throws ParserException
	{
		try
		{
			// The recycled object is ignored. Any failure, such as a missing no-argument
			// constructor or an abstract class, becomes a ParserException.
			Constructor<T> constructor = mClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		}
		catch (Exception e)
		{
			throw new ParserException("can not create an instance of " + mClass.getName(), e);
		}
	}


	@Override
	public Object updateAttribute(ElementDescriptor descriptor, Object object, QualifiedName attribute, String value, ParserContext context)
		throws ParserException
	{
		Field field = mAttributeFields.get(attribute.name);
		// Namespaced attributes are skipped even when their local name matches a field.
		if (field != null && attribute.namespace == null)
		{
			set(field, object, convert(field.getType(), value));
		}
		return object;
	}


	@Override
	public Object updateChild(Object object, ElementDescriptor child, Object childValue, ParserContext context) throws ParserException
	{
		// The child's namespace is not checked, so children with the same local name in different
		// namespaces fill the same field.
		Field field = mElementFields.get(child.name.name);
		if (field != null)
		{
			set(field, object, childValue);
		}
		return object;
	}


	private static void set(Field field, Object object, Object value) throws ParserException
	{
		try
		{
			// A value of the wrong type, or null for a primitive field, throws
			// IllegalArgumentException and ends as a ParserException.
			field.set(object, value);
		}
		catch (IllegalAccessException | IllegalArgumentException e)
		{
			throw new ParserException("can not set field " + field.getName(), e);
		}
	}


	private static Object convert(Class<?> type, String value) throws ParserException
	{
		try
		{
			// Strings are kept untrimmed; the other types are trimmed, so " 7 " for an int field
			// gives 7.
			if (type == String.class)
			{
				return value;
			}
			if (type == int.class || type == Integer.class)
			{
				return Integer.valueOf(value.trim());
			}
			if (type == long.class || type == Long.class)
			{
				return Long.valueOf(value.trim());
			}
			if (type == boolean.class || type == Boolean.class)
			{
				// Boolean.valueOf never fails: only "true", in any case, gives true, and anything
				// else gives false.
				return Boolean.valueOf(value.trim());
			}
			if (type == URI.class)
			{
				return new URI(value.trim());
			}
		}
		catch (NumberFormatException | URISyntaxException e)
		{
			throw new ParserException("invalid value " + value + " for " + type.getName(), e);
		}
		// Reached for any field type other than the five handled above.
		throw new ParserException("can not convert an attribute to " + type.getName());
	}
}
