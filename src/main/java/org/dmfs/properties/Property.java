/*
 * Contract for a named property that exposes its content as text, can fill itself from another
 * Property, and answers feature, equality, compatibility and validity queries; every property
 * interface in these packages extends it.
 */
package org.dmfs.properties;

import java.io.IOException;

import org.dmfs.data.DataException;
import org.dmfs.mimedir.exceptions.InvalidEntityException;
import org.dmfs.mimedir.exceptions.InvalidValueException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.parser.ParserException;
import org.dmfs.properties.InvalidPropertyException;

public abstract interface Property
{
	public abstract String getValue();


	/**
	 * Implementations may fail for I/O, data, parsing or MIME directory reasons, so callers must
	 * handle all of these checked exceptions.
	 */
	public abstract void parseFrom(Property source) throws IOException, InstantiationException, DataException, InvalidPropertyException, MimeDirException,
		InvalidEntityException, InvalidValueException, ParserException;


	public abstract boolean supports(int feature);


	public abstract boolean isEqualTo(Property obj);


	public abstract boolean isCompatibleWith(Property obj);


	public abstract String getName();


	public abstract String getRawValue();


	public abstract int getLength();


	public abstract boolean isValid();

}
