/*
 * Property that groups other properties: it returns its child properties as an array, reports
 * whether the group is repeatable, and gives a group name and group type. Reading the children or
 * the repeatable flag declares parsing and validation exceptions, so callers must handle them at
 * read time.
 */
package org.dmfs.properties.text;

import org.dmfs.mimedir.exceptions.InvalidEntityException;
import org.dmfs.mimedir.exceptions.InvalidValueException;
import org.dmfs.parser.ParserException;
import org.dmfs.properties.InvalidPropertyException;
import org.dmfs.properties.Property;

public interface GroupProperty extends Property
{
	@Override
	public abstract String getValue();


	public abstract Property[] getChildren() throws InvalidPropertyException, InvalidEntityException, InvalidValueException, ParserException;


	public abstract boolean isRepeatable() throws InvalidPropertyException, InvalidEntityException, InvalidValueException, ParserException;


	public abstract String getGroupName();


	public abstract String getGroupType();

}
