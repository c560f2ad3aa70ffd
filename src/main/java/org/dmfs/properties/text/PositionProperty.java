/*
 * Property describing a position with an integer position and width, plus a text description and a
 * label.
 */
package org.dmfs.properties.text;

import org.dmfs.properties.Property;

public interface PositionProperty extends Property
{
	public abstract int getPosition();


	public abstract String getDescription();


	/**
	 * @return the width
	 */
	public abstract int getWidth();


	/**
	 * @return the label
	 */
	public abstract String getLabel();

}
