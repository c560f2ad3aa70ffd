package org.dmfs.android.asd.discovery;

import android.content.res.Resources;

import java.util.List;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.ListObjectBuilder;
import org.dmfs.xml.builder.annotations.Attribute;
import org.dmfs.xml.reflection.builder.ReflectionObjectBuilder;

/**
 * A wrapper for {@link DiscoveryHandler} implementations.
 * 
 */
public class HandlerHolder
{

	/**
	 * Registers the "handler" element in the shared Provider registry, so a handler element's
	 * attributes are filled in by reflection.
	 */
	public final static ElementDescriptor<HandlerHolder> handlerProperty = ElementDescriptor.register(QualifiedName.get("handler"),
		new ReflectionObjectBuilder<HandlerHolder>(HandlerHolder.class), Provider.registry);

	/**
	 * A "discovery-handlers" element parses into a list with one holder per child handler element.
	 */
	public final static ElementDescriptor<List<HandlerHolder>> discoveryHandlersProperty = ElementDescriptor.register(
		QualifiedName.get("discovery-handlers"), new ListObjectBuilder<HandlerHolder>(HandlerHolder.handlerProperty), Provider.registry);

	@Attribute(name = "class")
	private String className;

	@Attribute(name = "config")
	private int config = 0;

	private DiscoveryHandler handler;


	/**
	 * Load the handler and apply its configuration.
	 * 
	 * @param resources
	 *            The {@link Resources} that hold the configuration.
	 * @return The handler or <code>null</code> if the handler couldn't be created.
	 */
	public final DiscoveryHandler loadHandler(Resources resources)
	{
		// A handler already held is returned as is, without loading the class again.
		if (handler != null)
		{
			return handler;
		}
		try
		{
			// Any failure, such as a null or unknown class name, no public no-argument
			// constructor, or a class that isn't a DiscoveryHandler, is caught below and gives
			// null.
			Class<?> handlerClass = Class.forName(className);

			DiscoveryHandler handler = (DiscoveryHandler) handlerClass.newInstance();

			if (config != 0)
			{
				handler.configure(resources, config);
			}
			return this.handler = handler;

		}
		catch (Exception e)
		{
			return null;
		}
	}
}
