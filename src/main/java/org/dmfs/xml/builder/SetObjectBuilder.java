package org.dmfs.xml.builder;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;


/**
 * Reads the values of child elements into a {@link Set}. Made with an {@link ElementDescriptor} it collects the children of
 * that descriptor and ignores the others. Made with an {@link ObjectBuilder} it collects all children, building the ones that no
 * context knows with that builder; with {@link QualifiedNameObjectBuilder} that gives the set of child names, as in
 * <code>DAV:resourcetype</code>.
 */
public final class SetObjectBuilder extends AbstractObjectBuilder
{
	private final ElementDescriptor mChild;

	private final ObjectBuilder mChildBuilder;


	public SetObjectBuilder(ElementDescriptor child)
	{
		this(child, (byte) 0);
	}


	/**
	 * @param flags
	 *            No flag is defined, pass 0.
	 */
	public SetObjectBuilder(ElementDescriptor child, byte flags)
	{
		mChild = child;
		mChildBuilder = null;
	}


	public SetObjectBuilder(ObjectBuilder childBuilder)
	{
		this(childBuilder, (byte) 0);
	}


	/**
	 * @param flags
	 *            No flag is defined, pass 0.
	 */
	public SetObjectBuilder(ObjectBuilder childBuilder, byte flags)
	{
		mChild = null;
		mChildBuilder = childBuilder;
	}


	@Override
	public Object get(ElementDescriptor descriptor, Object recycled)
	{
		if (recycled instanceof Set)
		{
			((Set<?>) recycled).clear();
			return recycled;
		}
		return new HashSet<Object>(16);
	}


	@SuppressWarnings("unchecked")
	@Override
	public Object updateChild(Object object, ElementDescriptor child, Object childValue, ParserContext context)
	{
		if (mChild == null || child == mChild)
		{
			((Set<Object>) object).add(childValue);
		}
		return object;
	}


	@Override
	public void writeChildren(ElementDescriptor descriptor, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
		if (object != null)
		{
			for (Object value : (Set<?>) object)
			{
				if (mChild != null)
				{
					writer.writeChild(mChild, value, context);
				}
				else if (value instanceof QualifiedName)
				{
					writer.writeChild(ElementDescriptor.unregistered((QualifiedName) value, mChildBuilder), null, context);
				}
				else
				{
					throw new SerializerException("can not tell the element name of " + value);
				}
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
