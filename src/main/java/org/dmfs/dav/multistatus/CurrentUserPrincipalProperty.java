package org.dmfs.dav.multistatus;

import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Element;


/**
 * The DAV:current-user-principal property: the href of the user's principal, or DAV:unauthenticated.
 */
public final class CurrentUserPrincipalProperty extends DavProperty
{
	CurrentUserPrincipalProperty()
	{
		super(propertyName(), "DAV:");
	}


	public static String propertyName()
	{
		return "current-user-principal";
	}


	public Set<String> getHrefs()
	{
		Set<String> result = new LinkedHashSet<String>();
		for (Element child : children())
		{
			if ("href".equals(child.getLocalName()))
			{
				result.add(child.getTextContent().trim());
			}
		}
		return result;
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
