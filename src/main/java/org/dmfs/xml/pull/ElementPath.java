package org.dmfs.xml.pull;

import java.util.List;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;


/**
 * The open ancestors of an element, from the root element down. An empty path stands for the document itself.
 */
public final class ElementPath
{
	private final ElementDescriptor[] mAncestors;


	public ElementPath(ElementDescriptor... ancestors)
	{
		mAncestors = ancestors;
	}


	int size()
	{
		return mAncestors.length;
	}


	/**
	 * Returns whether the given open elements start with the elements of this path.
	 */
	boolean isPrefixOf(List<QualifiedName> openElements)
	{
		if (openElements.size() < mAncestors.length)
		{
			return false;
		}
		for (int i = 0; i < mAncestors.length; ++i)
		{
			if (openElements.get(i) != mAncestors[i].name)
			{
				return false;
			}
		}
		return true;
	}
}
