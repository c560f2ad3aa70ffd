package org.dmfs.dav.multistatus;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;


/**
 * The DAV:current-user-privilege-set property.
 */
public final class PrivilegeProperty extends DavProperty
{
	PrivilegeProperty()
	{
		super(propertyName(), "DAV:");
	}


	public static String propertyName()
	{
		return "current-user-privilege-set";
	}


	/**
	 * @return The local names of the privileges, like "read" or "write".
	 */
	public Set<String> getPrivileges()
	{
		Set<String> result = new HashSet<String>();
		for (Element privilege : children())
		{
			for (Element p : children(privilege))
			{
				result.add(p.getLocalName());
			}
		}
		return result;
	}
}
