/*
 * Turns each CalDAV multistatus response that carries calendar data and a usable ETag into a
 * VCalendar, and caches it in the client's prefetchedCalendars map under the response href. The
 * client holds a single MimeDirParser. It is created on first use and then pointed at each new
 * body, so responses must be handled one at a time. Every normal path ends by releasing the
 * response and returning true.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.dmfs.dav.multistatus.DavMultiStatus;
import org.dmfs.dav.multistatus.MultiStatusHandler;
import org.dmfs.dav.multistatus.TextProperty;
import org.dmfs.mimedir.EntityFactory;
import org.dmfs.mimedir.MimeDirParser;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.util.ETags;

final class CalendarDataCallback implements MultiStatusHandler
{
	final CalDavClient calendarContext;

	CalendarDataCallback(CalDavClient calendarContext)
	{
		this.calendarContext = calendarContext;
	}


	@Override
	public final boolean handleResponse(DavMultiStatus status)
	{
		try
		{
			TextProperty calendarData = (TextProperty) status.getProperty("calendar-data", "urn:ietf:params:xml:ns:caldav");
			TextProperty eTag = (TextProperty) status.getProperty("getetag");
			// Skips the response when the ETag status is neither 200 nor 0 (for example 404). It
			// also skips any href ending in "/", which names a collection rather than a calendar
			// resource.
			if (eTag == null || calendarData == null || calendarData.isEmpty() || eTag.getStatus() != 200 && eTag.getStatus() != 0
				|| status.getHref().toString().endsWith("/"))
			{
				status.release();
				return true;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(calendarData.getValue().getBytes());
			if (calendarContext.mimeParser == null)
			{
				calendarContext.mimeParser = new MimeDirParser(bais, "UTF-8", 31);
			}
			else
			{
				calendarContext.mimeParser.setInput(bais);
			}

			VCalendar vcal = null;
			try
			{
				// On a parse error vcal stays null, so nothing is cached for this href.
				vcal = (VCalendar) EntityFactory.readEntity(calendarContext.mimeParser, 95);
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (MimeDirException e)
			{
				e.printStackTrace();
			}
			if (vcal != null)
			{
				// store the ETag with the calendar
				String etag = eTag.getValue();
				if (!TextUtils.isEmpty(etag))
				{
					vcal.setEtag(ETags.normalize(etag));
				}
				calendarContext.prefetchedCalendars.put(status.getHref().toString(), vcal);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		status.release();
		return true;
	}
}
