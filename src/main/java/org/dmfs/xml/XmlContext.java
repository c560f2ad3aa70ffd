package org.dmfs.xml;

import java.util.HashMap;
import java.util.Map;


/**
 * A registry of {@link ElementDescriptor}s. Parsers look up the descriptor of each element they meet here: first among the
 * descriptors registered for its parent element, then among the global ones.
 */
public final class XmlContext
{
	/**
	 * The context that {@link ElementDescriptor#create(QualifiedName, org.dmfs.xml.builder.ObjectBuilder)} and the
	 * register methods without a context use. Parsers always fall back to it.
	 */
	public final static XmlContext DEFAULT = new XmlContext();

	private final Map<QualifiedName, ElementDescriptor<?>> mDescriptors = new HashMap<QualifiedName, ElementDescriptor<?>>(64);

	private final Map<ElementDescriptor<?>, Map<QualifiedName, ElementDescriptor<?>>> mChildDescriptors = new HashMap<ElementDescriptor<?>, Map<QualifiedName, ElementDescriptor<?>>>(
		16);


	public XmlContext()
	{
	}


	synchronized void register(ElementDescriptor<?> descriptor, ElementDescriptor<?> parent)
	{
		if (parent == null)
		{
			mDescriptors.put(descriptor.name, descriptor);
		}
		else
		{
			Map<QualifiedName, ElementDescriptor<?>> children = mChildDescriptors.get(parent);
			if (children == null)
			{
				children = new HashMap<QualifiedName, ElementDescriptor<?>>(16);
				mChildDescriptors.put(parent, children);
			}
			children.put(descriptor.name, descriptor);
		}
	}


	/**
	 * Returns the descriptor registered for an element with the given name inside the given parent, or the global descriptor
	 * of that name if the parent is <code>null</code>. Returns <code>null</code> if there is none.
	 */
	public synchronized ElementDescriptor<?> get(ElementDescriptor<?> parent, QualifiedName name)
	{
		if (parent == null)
		{
			return mDescriptors.get(name);
		}
		Map<QualifiedName, ElementDescriptor<?>> children = mChildDescriptors.get(parent);
		return children == null ? null : children.get(name);
	}
}
