package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.SummaryProperty;


/**
 * Adapter of the vCard property FN (the formatted name).
 */
public final class FormattedNameAdapter extends PropertyAdapter implements SummaryProperty
{
	public FormattedNameAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public FormattedNameAdapter(Property property)
	{
		super("FN", property, ((SummaryProperty) property).getSummary());
	}


	/**
	 * @return the formatted name.
	 */
	@Override
	public String getSummary()
	{
		return component(0);
	}
}
