package org.dmfs.mimedir;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;


/**
 * A component: <code>BEGIN:NAME</code>, its properties, its nested components and <code>END:NAME</code>. Properties are written before
 * the nested components, as RFC 5545 requires.
 */
public abstract class MimeDirComponent extends MimeDirEntity
{
	private final List<MimeDirEntity> properties = new ArrayList<MimeDirEntity>();

	private final List<MimeDirComponent> components = new ArrayList<MimeDirComponent>();


	protected MimeDirComponent(String name)
	{
		this.name = name.toUpperCase();
	}


	/**
	 * Returns the property class for a property name in this kind of component, a subclass of {@link MimeDirProperty}.
	 * 
	 * @param propertyName
	 *            The upper case property name.
	 */
	protected abstract Class<?> getPropertyClass(String propertyName);


	/**
	 * Creates a property of the class this kind of component uses for the name.
	 */
	public MimeDirProperty createProperty(String group, String propertyName)
	{
		return MimeDirProperty.create(getPropertyClass(propertyName.toUpperCase()), group, propertyName);
	}


	/**
	 * Creates an empty nested component while reading.
	 * 
	 * @param componentName
	 *            The name given in the BEGIN line.
	 * @throws InstantiationException
	 *             if this kind of component does not know the name.
	 */
	protected MimeDirComponent createComponent(String componentName) throws InstantiationException
	{
		return (MimeDirComponent) EntityFactory.createEntity(componentName);
	}


	/**
	 * @return A new list of all properties of this component.
	 */
	public ArrayList getEntities()
	{
		return new ArrayList(properties);
	}


	/**
	 * @return A new list of all properties of this component.
	 */
	public List getAllEntities()
	{
		return getEntities();
	}


	/**
	 * Returns the properties of a name.
	 * 
	 * @param propertyName
	 *            The name, case-insensitive.
	 * @return A new (possibly empty) list of the properties of that name, in their order.
	 */
	public List getEntities(String propertyName)
	{
		List result = new ArrayList();
		for (MimeDirEntity property : properties)
		{
			if (property.getName().equalsIgnoreCase(propertyName))
			{
				result.add(property);
			}
		}
		return result;
	}


	/**
	 * @return The first property of the name or <code>null</code> if there is none.
	 */
	public MimeDirEntity getEntity(String propertyName)
	{
		for (MimeDirEntity property : properties)
		{
			if (property.getName().equalsIgnoreCase(propertyName))
			{
				return property;
			}
		}
		return null;
	}


	/**
	 * Adds a property, or a nested component if the entity is a {@link MimeDirComponent}.
	 */
	public void addEntity(MimeDirEntity entity)
	{
		if (entity instanceof MimeDirComponent)
		{
			components.add((MimeDirComponent) entity);
		}
		else
		{
			properties.add(entity);
		}
	}


	/**
	 * Replaces all properties of the entity's name by the entity.
	 */
	public void setEntity(MimeDirEntity entity)
	{
		removeEntities(entity.getName());
		addEntity(entity);
	}


	/**
	 * Removes all properties of a name.
	 */
	public void removeEntities(String propertyName)
	{
		for (Iterator<MimeDirEntity> i = properties.iterator(); i.hasNext();)
		{
			if (i.next().getName().equalsIgnoreCase(propertyName))
			{
				i.remove();
			}
		}
	}


	/**
	 * Removes a property or a nested component.
	 */
	public void removeEntity(MimeDirEntity entity)
	{
		if (!properties.remove(entity))
		{
			components.remove(entity);
		}
	}


	public void addComponent(MimeDirEntity component)
	{
		addEntity(component);
	}


	public void removeComponent(MimeDirEntity component)
	{
		components.remove(component);
	}


	/**
	 * Returns the nested components of a class.
	 * 
	 * @param componentClass
	 *            The class, e.g. <code>VEvent.class</code>; <code>null</code> matches nothing.
	 * @return A new (possibly empty) set of the direct child components that are instances of the class.
	 */
	public Set getComponents(Class componentClass)
	{
		Set result = new LinkedHashSet();
		for (MimeDirComponent component : components)
		{
			if (componentClass != null && componentClass.isInstance(component))
			{
				result.add(component);
			}
		}
		return result;
	}


	@Override
	protected void serialize(StringBuilder out)
	{
		appendFolded(out, "BEGIN:" + name);
		for (MimeDirEntity property : properties)
		{
			property.serialize(out);
		}
		for (MimeDirComponent component : components)
		{
			component.serialize(out);
		}
		appendFolded(out, "END:" + name);
	}
}
