package org.dmfs.mimedir.icalendar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;


/**
 * Maps the TZID of an iCalendar object to a time zone id that Android knows. Clients send Olson ids, quoted ids, ids with a vendor prefix
 * (e.g. "/mozilla.org/20070129_1/Europe/Berlin") and Windows zone names (e.g. "W. Europe Standard Time").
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
}
