/*
 * Collects current-user principal URLs from multistatus responses into a set supplied by the
 * caller, and copies an optional extra text property into the client's displayName.
 * DavClient.findPrincipals creates one collector per PROPFIND with a fresh set and reads that set
 * after the request finishes.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.net.URI;
import java.util.Set;

import org.dmfs.dav.multistatus.CurrentUserPrincipalProperty;
import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.MultiStatusHandler;
import org.dmfs.dav.multistatus.ResourceTypeProperty;
import org.dmfs.dav.multistatus.TextProperty;
import org.dmfs.log.Log2;

final class PrincipalCollector implements MultiStatusHandler
{
	final DavClient client;
	private final Set principals;

	PrincipalCollector(DavClient davClient, Set principalSet)
	{
		client = davClient;
		principals = principalSet;
	}

	@Override
	public boolean handleResponse(DavMultiStatus response)
	{
		// A missing property gives null, which falls through to the resourcetype check in the else
		// branch.
		CurrentUserPrincipalProperty curUserPrincipal = (CurrentUserPrincipalProperty) response.getProperty("current-user-principal", "DAV:");

		// try to get some other data from the response
		if (!TextUtils.isEmpty(client.extraPropertyName) && !TextUtils.isEmpty(client.extraPropertyNamespace))
		{
			TextProperty extraProperty = (TextProperty) response.getProperty(client.extraPropertyName, client.extraPropertyNamespace);
			// The value is overwritten only when the property is present, so a later response
			// without it keeps the earlier value.
			if (extraProperty != null)
				client.displayName = extraProperty.getValue();
		}

		if (curUserPrincipal != null && !curUserPrincipal.isUnauthenticated()) // principal url found
		{
			URI base = response.getHref();

			for (String href : (Set<String>) curUserPrincipal.getHrefs())
			{
				Log2.info("org.dmfs.dav.Dav", "found principal: " + href);
				// Relative hrefs are resolved against the response href, so principals/me/ on
				// /dav/ becomes /dav/principals/me/.
				principals.add((base.resolve(href)).toASCIIString());
			}

			// check if the resource itself is a principal
			ResourceTypeProperty resourceTypeProperty = (ResourceTypeProperty) response.getProperty("resourcetype", "DAV:");
			// Falls back to the resource itself only when nothing has been added to the shared set
			// yet.
			if ((principals.size() == 0) && (resourceTypeProperty != null) && resourceTypeProperty.hasType("DAV::principal"))
			{
				String principalUrl = base.toString();
				// Treats the URL with and without its trailing slash as the same entry, so neither
				// form is added twice.
				if ((principalUrl != null) && !principals.contains(principalUrl) && !principals.contains(principalUrl.substring(0, principalUrl.length() - 1))
						&& !principals.contains(principalUrl + "/"))
				{
					Log2.info("org.dmfs.dav.Dav", "found principal " + principalUrl);
					principals.add(principalUrl);
				}
			}

			return true;
		}
		else
		{
			// check if the resource itself is a principal
			ResourceTypeProperty resourceTypeProperty = (ResourceTypeProperty) response.getProperty("resourcetype", "DAV:");
			if ((principals.size() == 0) && (resourceTypeProperty != null) && resourceTypeProperty.hasType("DAV::principal"))
			{
				String principalUrl = response.getHref().toString();
				if ((principalUrl != null) && !principals.contains(principalUrl) && !principals.contains(principalUrl.substring(0, principalUrl.length() - 1))
						&& !principals.contains(principalUrl + "/"))
				{
					Log2.info("org.dmfs.dav.Dav", "found principal " + principalUrl);
					principals.add(principalUrl);
				}
			}
		}
		// Returns false even when the fallback added the resource as a principal.
		return false;
	}
}
