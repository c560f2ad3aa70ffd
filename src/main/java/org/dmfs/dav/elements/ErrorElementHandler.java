package org.dmfs.dav.elements;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;

/**
 * A handler for DAV:error elements.
 * 
 */
final class ErrorElementHandler extends AbstractObjectBuilder
{

	/**
	 * Reuses the instance passed as context after recycling it. Only a null context allocates a
	 * new one.
	 */
	@Override
	public Object get(ElementDescriptor property, Object context)
	{
		// for now we don't have any error subelements, just return something

		ErrorElement errorElement = (ErrorElement) context;

		if (errorElement != null)
		{
			errorElement.recycle();
		}
		else
		{
			errorElement = new ErrorElement();
		}

		return errorElement;
	}

}
