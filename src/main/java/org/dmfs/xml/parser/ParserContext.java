package org.dmfs.xml.parser;

import org.dmfs.xml.ElementDescriptor;


/**
 * The state of one parse, handed to the {@link org.dmfs.xml.builder.ObjectBuilder}s. Builders hand back objects they no longer
 * need through {@link #recycle(ElementDescriptor, Object)}. This context keeps none of them: builders may still hold on to
 * what they hand back, so every element gets a new object.
 */
public class ParserContext
{
	public ParserContext()
	{
	}


	/**
	 * Takes an object that a builder no longer needs. The object may be <code>null</code>.
	 */
	public void recycle(ElementDescriptor descriptor, Object object)
	{
	}
}
