/*
 * Property whose text value can be set directly and whose categories are returned as a raw,
 * untyped Set.
 */
package org.dmfs.properties.typed;

import java.util.Set;

import org.dmfs.properties.Property;

public interface CategoriesProperty extends Property
{

	public abstract void setValue(String value);


	public abstract Set getCategories();

	@Override
	public abstract String getValue();
}
