package org.dmfs.vcardadapter.adapters;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.CompanyProperty;


/**
 * Adapter of the vCard property X-ABRELATEDNAMES (the name of a related person, whose relation is given by the label or type). The interface names the
 * person "company name" and the relation "department".
 */
public final class RelatedNamesAdapter extends PropertyAdapter implements CompanyProperty
{
	public RelatedNamesAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public RelatedNamesAdapter(Property property)
	{
		super("X-ABRELATEDNAMES", ((CompanyProperty) property).getDepartment(), ((CompanyProperty) property).getCompanyName());
	}


	/**
	 * @return the name of the related person.
	 */
	@Override
	public String getCompanyName()
	{
		return component(0);
	}


	/**
	 * @return the position of the value among the related names; a vCard doesn't order them, so 0.
	 */
	@Override
	public int getRank()
	{
		return 0;
	}


	/**
	 * @return the relation, e.g. "spouse".
	 */
	@Override
	public String getDepartment()
	{
		return getName();
	}
}
