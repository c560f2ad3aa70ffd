/*
 * Property exposing photo bytes together with their encoding and format names.
 */
package org.dmfs.properties.text;

import org.dmfs.properties.Property;

public interface PhotoProperty extends Property
{
	public abstract byte[] getPhotoData();


	public String getEncoding();


	public String getFormat();

}
