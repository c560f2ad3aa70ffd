/*
 * Property whose content is returned as an Android Time object.
 */
package org.dmfs.properties.typed;

import android.text.format.Time;

import org.dmfs.properties.Property;

public interface TimeProperty extends Property
{
	public abstract Time getTime();

}
