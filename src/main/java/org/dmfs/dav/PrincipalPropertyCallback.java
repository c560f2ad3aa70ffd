/*
 * Gathers discovery data from a principal's response into sets supplied by the caller and into the
 * shared client. Calendar-home-set hrefs always go into homeSetUrls. Calendar-proxy-read-for and
 * calendar-proxy-write-for hrefs go into proxyUrls, and calendar user addresses go into
 * calendarContext.calendarHomeSets, but only while recursionDepth is above zero. Relative hrefs
 * are resolved against the response href, and the handler always returns true.
 */
package org.dmfs.dav;

import java.net.URI;
import java.util.Set;

import org.dmfs.dav.multistatus.CalendarHomeSet;
import org.dmfs.dav.multistatus.CalendarProxyReadFor;
import org.dmfs.dav.multistatus.CalendarProxyWriteFor;
import org.dmfs.dav.multistatus.CalendarUserAddressSet;
import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.MultiStatusHandler;
import org.dmfs.log.Log2;

final class PrincipalPropertyCallback implements MultiStatusHandler
{
	final CalDavClient calendarContext;
	final private Set homeSetUrls;
	private final int recursionDepth;
	private final Set proxyUrls;


	PrincipalPropertyCallback(CalDavClient calendarContext, Set homeSetUrls, int recursionDepth, Set proxyUrls)
	{
		this.calendarContext = calendarContext;
		this.homeSetUrls = homeSetUrls;
		this.recursionDepth = recursionDepth;
		this.proxyUrls = proxyUrls;
	}


	@Override
	public final boolean handleResponse(DavMultiStatus status)
	{
		URI uri = status.getHref();
		CalendarHomeSet chs = (CalendarHomeSet) status.getProperty(CalendarHomeSet.propertyName(), "urn:ietf:params:xml:ns:caldav");
		if (chs != null)
		{
			Set<String> homesets = chs.getValues();
			for (String href : homesets)
			{
				homeSetUrls.add(uri.resolve(href).toASCIIString());
			}
		}

		if (true)
		{
			CalendarProxyReadFor cpr = (CalendarProxyReadFor) status.getProperty(CalendarProxyReadFor.propertyName(), "http://calendarserver.org/ns/");
			if (recursionDepth > 0 && cpr != null)
			{
				Set<String> proxies = cpr.getValues();
				for (String prox : proxies)
				{
					try
					{
						// Collapses the doubled slash, so "/caldav//users/x/" becomes
						// "/caldav/users/x/" before it is resolved.
						if (prox.startsWith("/caldav//users/"))
						{
							prox = prox.replace("/caldav//users/", "/caldav/users/");
						}
						Log2.verbose("org.dmfs.dav.CalDav", "found calendar-proxy-read-for: '" + prox + "'");
						proxyUrls.add(uri.resolve(prox).toASCIIString());
					}
					catch (Exception e)
					{
						// A href that fails to resolve, such as one with illegal URI syntax, is
						// logged and skipped, and the loop goes on with the remaining proxies.
						Log2.verbose("org.dmfs.dav.CalDav", "error during calendar-proxy-read-for scan");
						e.printStackTrace();
					}
				}
			}
		}

		if (true)
		{
			CalendarProxyWriteFor cpr = (CalendarProxyWriteFor) status.getProperty(CalendarProxyWriteFor.propertyName(), "http://calendarserver.org/ns/");
			if (recursionDepth > 0 && cpr != null)
			{
				Set<String> proxies = cpr.getValues();
				for (String prox : proxies)
				{
					try
					{
						if (prox.startsWith("/caldav//users/"))
						{
							prox = prox.replace("/caldav//users/", "/caldav/users/");
						}
						Log2.verbose("org.dmfs.dav.CalDav", "found calendar-proxy-write-for: '" + prox + "'");
						proxyUrls.add(uri.resolve(prox).toASCIIString());
					}
					catch (Exception e)
					{
						Log2.verbose("org.dmfs.dav.CalDav", "error during calendar-proxy-write-for scan");
						e.printStackTrace();
					}
				}
			}
		}

		CalendarUserAddressSet cua = (CalendarUserAddressSet) status.getProperty(CalendarUserAddressSet.propertyName(), "urn:ietf:params:xml:ns:caldav");
		// The first response that carries user addresses wins. Once calendarHomeSets is non-null,
		// later responses leave it unchanged.
		if (calendarContext.calendarHomeSets == null && recursionDepth > 0 && cua != null)
		{
			calendarContext.calendarHomeSets = cua.getValues();

			if (calendarContext.calendarHomeSets != null)
			{
				for (Object address : calendarContext.calendarHomeSets)
				{
					Log2.verbose("org.dmfs.dav.CalDav", "found calendar user address " + address);
				}

				return true;
			}
		}

		return true;
	}
}
