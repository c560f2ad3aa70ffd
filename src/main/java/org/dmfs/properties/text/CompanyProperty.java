/*
 * Property that also exposes a company name, a department and an integer rank.
 */
package org.dmfs.properties.text;

import org.dmfs.properties.Property;

public interface CompanyProperty extends Property
{
	public abstract String getCompanyName();


	public abstract int getRank();


	public abstract String getDepartment();

}
