package org.dmfs.mimedir;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.mimedir.MimeDirParser.ContentLine;


/**
 * Creates components by name and reads whole components from a {@link MimeDirParser}. The component classes are registered by
 * {@link org.dmfs.mimedir.icalendar.ICalendarSupport#init(android.content.Context)} and {@link org.dmfs.mimedir.vcard.VCard#initialize()}.
 */
public final class EntityFactory
{
	private final static Map<String, Class<?>> COMPONENT_CLASSES = new HashMap<String, Class<?>>();


	private EntityFactory()
	{
	}


	/**
	 * Registers the class of a component.
	 * 
	 * @param name
	 *            The component name, e.g. "VEVENT".
	 * @param componentClass
	 *            A subclass of {@link MimeDirComponent} with a public no-argument constructor.
	 */
	public static synchronized void registerComponent(String name, Class<?> componentClass)
	{
		COMPONENT_CLASSES.put(name.toUpperCase(), componentClass);
	}


	/**
	 * Creates an empty component.
	 * 
	 * @param name
	 *            The component name, e.g. "VTODO".
	 * @return The new component.
	 * @throws InstantiationException
	 *             if no class is registered for the name.
	 */
	public static MimeDirEntity createEntity(String name) throws InstantiationException
	{
		Class<?> componentClass;
		synchronized (EntityFactory.class)
		{
			componentClass = COMPONENT_CLASSES.get(name.toUpperCase());
		}
		if (componentClass == null)
		{
			throw new InstantiationException("no component registered for " + name);
		}
		try
		{
			return (MimeDirEntity) componentClass.newInstance();
		}
		catch (IllegalAccessException e)
		{
			throw new InstantiationException("can not create " + name + ": " + e.getMessage());
		}
	}


	/**
	 * Reads the next top level component.
	 * 
	 * @param parser
	 *            The parser to read from.
	 * @param flags
	 *            Parser flags.
	 * @return The component or <code>null</code> at the end of the input.
	 * @throws InstantiationException
	 *             if the top level component is not registered.
	 * @throws org.dmfs.mimedir.exceptions.MimeDirParseException
	 *             if the input is malformed.
	 */
	public static MimeDirEntity readEntity(MimeDirParser parser, int flags) throws IOException, InstantiationException
	{
		ContentLine line = parser.readContentLine();
		if (line == null)
		{
			return null;
		}
		if (!"BEGIN".equals(line.name))
		{
			throw parser.error("expected BEGIN", line.name + ":" + line.value);
		}
		MimeDirComponent component = (MimeDirComponent) createEntity(line.value.trim());
		readComponent(parser, component);
		return component;
	}


	/**
	 * Reads the properties and nested components of a component up to its END line.
	 */
	private static void readComponent(MimeDirParser parser, MimeDirComponent component) throws IOException, InstantiationException
	{
		ContentLine line;
		while ((line = parser.readContentLine()) != null)
		{
			if ("BEGIN".equals(line.name))
			{
				MimeDirComponent child = component.createComponent(line.value.trim());
				readComponent(parser, child);
				component.addEntity(child);
			}
			else if ("END".equals(line.name))
			{
				if (!component.getName().equalsIgnoreCase(line.value.trim()))
				{
					throw parser.error("END does not match BEGIN:" + component.getName(), "END:" + line.value);
				}
				return;
			}
			else
			{
				MimeDirProperty property = component.createProperty(line.group, line.name);
				for (int i = 0; i < line.parameters.size(); i += 2)
				{
					property.addParameterValue(line.parameters.get(i), line.parameters.get(i + 1));
				}
				property.setRawValue(line.value);
				component.addEntity(property);
			}
		}
		throw parser.error("missing END", "BEGIN:" + component.getName());
	}
}
