package org.dmfs.dav.multistatus;

import org.w3c.dom.Element;


/**
 * The DAV:current-user-principal property.
 */
public final class CurrentUserPrincipalProperty extends HrefListProperty
{
	CurrentUserPrincipalProperty()
	{
		super(propertyName(), "DAV:");
	}


	public static String propertyName()
	{
		return "current-user-principal";
	}


	/**
	 * @return <code>true</code> if the server answered with DAV:unauthenticated instead of a principal.
	 */
	public boolean isUnauthenticated()
	{
		for (Element child : children())
		{
			if ("unauthenticated".equals(child.getLocalName()))
			{
				return true;
			}
		}
		return false;
	}
}
