/*
 * An error element with no content yet, so recycling it resets nothing.
 */
package org.dmfs.dav.elements;

import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.parser.Recyclable;

public final class ErrorElement implements Recyclable
{
	public static final ObjectBuilder SERIALIZER = new ErrorElementHandler();

	@Override
	public void recycle()
	{
		// nothing to do so far
	}
}
