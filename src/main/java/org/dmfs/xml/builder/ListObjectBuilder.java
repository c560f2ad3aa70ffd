package org.dmfs.xml.builder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;


/**
 * Reads the values of child elements into a {@link List} in document order. Made with an {@link ElementDescriptor} it collects
 * the children of that descriptor and ignores the others; made with an {@link ObjectBuilder} it collects all children, building
 * the ones that no context knows with that builder.
 * 
 * @param <T>
 *            The type of the values.
 */
public final class ListObjectBuilder<T> extends AbstractObjectBuilder
{
	private final ElementDescriptor<T> mChild;

	private final ObjectBuilder mChildBuilder;


	public ListObjectBuilder(ElementDescriptor<T> child)
	{
		mChild = child;
		mChildBuilder = null;
	}


	public ListObjectBuilder(ObjectBuilder childBuilder)
	{
		mChild = null;
		mChildBuilder = childBuilder;
	}


	@Override
	public Object get(ElementDescriptor descriptor, Object recycled)
	{
		return new ArrayList<T>(16);
	}


	@SuppressWarnings("unchecked")
	@Override
	public Object updateChild(Object object, ElementDescriptor child, Object childValue, ParserContext context)
	{
		if (mChild == null || child == mChild)
		{
			((List<Object>) object).add(childValue);
		}
		return object;
	}


	@Override
	public void writeChildren(ElementDescriptor descriptor, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
		if (object != null)
		{
			if (mChild == null)
			{
				throw new SerializerException("can not tell the element names of the list " + descriptor);
			}
			for (Object value : (List<?>) object)
			{
				writer.writeChild(mChild, value, context);
			}
		}
	}


	@Override
	public ElementDescriptor getChildDescriptor(QualifiedName name)
	{
		if (mChild != null)
		{
			return mChild.name == name ? mChild : null;
		}
		return ElementDescriptor.unregistered(name, mChildBuilder);
	}
}
