package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.PositionProperty;


/**
 * Adapter of an instant messaging address: IMPP (<code>scheme:handle</code>) or one of the X-AIM, X-JABBER, ... properties (a handle). The interface
 * names the handle "description" and the service "label". The key is the handle, so the IMPP and X- entities of one address are deleted together.
 */
public final class ImppAdapter extends PropertyAdapter implements PositionProperty
{
	private final String service;


	public ImppAdapter(MimeDirEntity entity)
	{
		super(entity);
		String name = entity.getName().toLowerCase();
		String handle = component(0);
		if (name.startsWith("x-"))
		{
			service = name.substring(2);
		}
		else if (handle != null && handle.indexOf(':') > 0)
		{
			service = handle.substring(0, handle.indexOf(':'));
			value = handle.substring(handle.indexOf(':') + 1);
		}
		else
		{
			service = null;
		}
	}


	public ImppAdapter(Property property)
	{
		super(((PositionProperty) property).getLabel() == null ? "IMPP" : "X-" + ((PositionProperty) property).getLabel().toUpperCase(), property,
			((PositionProperty) property).getDescription());
		service = ((PositionProperty) property).getLabel();
	}


	/**
	 * @return the position of the value among the addresses; a vCard doesn't order them, so 0.
	 */
	@Override
	public int getPosition()
	{
		return 0;
	}


	/**
	 * @return the handle.
	 */
	@Override
	public String getDescription()
	{
		return component(0);
	}


	/**
	 * @return the length of the handle.
	 */
	@Override
	public int getWidth()
	{
		return getDescription() == null ? 0 : getDescription().length();
	}


	/**
	 * @return the service, e.g. "jabber", <code>null</code> if unknown.
	 */
	@Override
	public String getLabel()
	{
		return service;
	}
}
