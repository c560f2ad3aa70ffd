package org.dmfs.xml.builder;

import java.io.IOException;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;


/**
 * Reads an element as the value of its single child. Made with an {@link ElementDescriptor} it takes the value of that child and
 * ignores the others; made with an {@link ObjectBuilder} it takes the value of any child, building children that no context
 * knows with that builder.
 */
public final class ChildObjectBuilder extends AbstractObjectBuilder
{
	private final ElementDescriptor mChild;

	private final ObjectBuilder mChildBuilder;


	public ChildObjectBuilder(ElementDescriptor child)
	{
		mChild = child;
		mChildBuilder = null;
	}


	public ChildObjectBuilder(ObjectBuilder childBuilder)
	{
		mChild = null;
		mChildBuilder = childBuilder;
	}


	@Override
	public Object updateChild(Object object, ElementDescriptor child, Object childValue, ParserContext context)
	{
		return mChild == null || child == mChild ? childValue : object;
	}


	@Override
	public void writeChildren(ElementDescriptor descriptor, Object object, ChildWriter writer, SerializerContext context) throws IOException,
		SerializerException
	{
		if (mChild != null)
		{
			writer.writeChild(mChild, object, context);
		}
		else if (object instanceof QualifiedName)
		{
			writer.writeChild(ElementDescriptor.unregistered((QualifiedName) object, mChildBuilder), null, context);
		}
		else if (object != null)
		{
			throw new SerializerException("can not tell the element name of " + object);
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
