package org.dmfs.mimedir.icalendar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.dmfs.mimedir.MimeDirEntity;


/**
 * Maps the TZID of an iCalendar object to a time zone id that Android knows. Clients send Olson ids, quoted ids, ids with a vendor prefix
 * (e.g. "/mozilla.org/20070129_1/Europe/Berlin"), Windows zone names (e.g. "W. Europe Standard Time") and names of their own, which are
 * mapped through the VTIMEZONE that defines them.
 */
public final class TimeZoneMapper
{
	private final static Set<String> KNOWN_IDS = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));

	/**
	 * Windows zone names of the zones most often seen, mapped to Olson ids (the "001" territory of CLDR's windowsZones).
	 */
	private final static Map<String, String> WINDOWS_ZONES = new HashMap<String, String>();

	static
	{
		String[] zones = { "UTC", "UTC", "GMT Standard Time", "Europe/London", "Greenwich Standard Time", "Atlantic/Reykjavik",
			"W. Europe Standard Time", "Europe/Berlin", "Central Europe Standard Time", "Europe/Budapest", "Romance Standard Time",
			"Europe/Paris", "Central European Standard Time", "Europe/Warsaw", "E. Europe Standard Time", "Europe/Chisinau",
			"GTB Standard Time", "Europe/Bucharest", "FLE Standard Time", "Europe/Kiev", "Russian Standard Time", "Europe/Moscow",
			"Eastern Standard Time", "America/New_York", "Central Standard Time", "America/Chicago", "Mountain Standard Time",
			"America/Denver", "US Mountain Standard Time", "America/Phoenix", "Pacific Standard Time", "America/Los_Angeles",
			"Alaskan Standard Time", "America/Anchorage", "Hawaiian Standard Time", "Pacific/Honolulu", "Atlantic Standard Time",
			"America/Halifax", "E. South America Standard Time", "America/Sao_Paulo", "India Standard Time", "Asia/Kolkata",
			"China Standard Time", "Asia/Shanghai", "Tokyo Standard Time", "Asia/Tokyo", "Korea Standard Time", "Asia/Seoul",
			"Singapore Standard Time", "Asia/Singapore", "AUS Eastern Standard Time", "Australia/Sydney", "New Zealand Standard Time",
			"Pacific/Auckland", "South Africa Standard Time", "Africa/Johannesburg", "Arabian Standard Time", "Asia/Dubai" };
		for (int i = 0; i < zones.length; i += 2)
		{
			WINDOWS_ZONES.put(zones[i].toLowerCase(), zones[i + 1]);
		}
	}


	/**
	 * TZIDs of VTIMEZONEs read so far that are no known zone, mapped to the zone found for them.
	 */
	private final static Map<String, String> DEFINED_ZONES = new HashMap<String, String>();


	private TimeZoneMapper()
	{
	}


	/**
	 * Maps a TZID.
	 * 
	 * @param tzid
	 *            The TZID, may be <code>null</code>.
	 * @return A known zone id, the TZID itself if it can not be mapped, or <code>null</code> for <code>null</code>.
	 */
	public static String map(String tzid)
	{
		if (tzid == null)
		{
			return null;
		}
		String id = tzid.trim();
		if (id.length() > 1 && id.startsWith("\"") && id.endsWith("\""))
		{
			id = id.substring(1, id.length() - 1);
		}
		if (KNOWN_IDS.contains(id))
		{
			return id;
		}
		synchronized (DEFINED_ZONES)
		{
			if (DEFINED_ZONES.containsKey(id))
			{
				return DEFINED_ZONES.get(id);
			}
		}
		String windowsZone = WINDOWS_ZONES.get(id.toLowerCase());
		if (windowsZone != null)
		{
			return windowsZone;
		}
		// a vendor prefix: try the last two and the last three path segments, e.g. "America/Argentina/Cordoba"
		String[] segments = id.split("/");
		for (int count = 3; count >= 2; count--)
		{
			if (segments.length > count)
			{
				StringBuilder candidate = new StringBuilder();
				for (int i = segments.length - count; i < segments.length; i++)
				{
					candidate.append(candidate.length() > 0 ? "/" : "").append(segments[i]);
				}
				if (KNOWN_IDS.contains(candidate.toString()))
				{
					return candidate.toString();
				}
			}
		}
		return id;
	}


	/**
	 * Learns the zone of a VTIMEZONE whose TZID can not be mapped otherwise: the zone of its X-LIC-LOCATION, else the first zone with the
	 * same standard offset and the same daylight saving offset (or none) as its STANDARD and DAYLIGHT parts.
	 * 
	 * @param timezone
	 *            The VTIMEZONE.
	 */
	static void define(VTimezone timezone)
	{
		MimeDirEntity tzid = timezone.getEntity("TZID");
		if (tzid == null || KNOWN_IDS.contains(map(((TextEntity) tzid).getValue())))
		{
			return;
		}
		String zone = null;
		MimeDirEntity location = timezone.getEntity("X-LIC-LOCATION");
		if (location != null && KNOWN_IDS.contains(map(((TextEntity) location).getValue())))
		{
			zone = map(((TextEntity) location).getValue());
		}
		else
		{
			Integer standard = null;
			Integer daylight = null;
			for (Object part : timezone.getComponents(ICalendarComponent.class))
			{
				MimeDirEntity offset = ((ICalendarComponent) part).getEntity("TZOFFSETTO");
				if (offset != null)
				{
					if ("DAYLIGHT".equals(((ICalendarComponent) part).getName()))
					{
						daylight = parseOffset(((TextEntity) offset).getValue());
					}
					else
					{
						standard = parseOffset(((TextEntity) offset).getValue());
					}
				}
			}
			if (standard == null)
			{
				return;
			}
			for (String id : TimeZone.getAvailableIDs(standard))
			{
				TimeZone candidate = TimeZone.getTimeZone(id);
				if (id.indexOf('/') > 0 && !id.startsWith("Etc/") && (daylight == null ? !candidate.useDaylightTime() : candidate.useDaylightTime()
					&& candidate.getDSTSavings() == daylight - standard))
				{
					zone = id;
					break;
				}
			}
		}
		if (zone != null)
		{
			synchronized (DEFINED_ZONES)
			{
				DEFINED_ZONES.put(((TextEntity) tzid).getValue().trim(), zone);
			}
		}
	}


	/**
	 * Parses a UTC offset <code>(+/-)HHMM[SS]</code> into milliseconds, <code>null</code> if it is none.
	 */
	private static Integer parseOffset(String offset)
	{
		String value = offset.trim();
		if (!value.matches("[+-]\\d{4}(\\d{2})?"))
		{
			return null;
		}
		int millis = (Integer.parseInt(value.substring(1, 3)) * 3600 + Integer.parseInt(value.substring(3, 5)) * 60
			+ (value.length() == 7 ? Integer.parseInt(value.substring(5, 7)) : 0)) * 1000;
		return value.charAt(0) == '-' ? -millis : millis;
	}
}
