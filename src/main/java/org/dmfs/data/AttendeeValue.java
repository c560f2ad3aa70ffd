/*
 * Converts one iCalendar ATTENDEE to and from the integer codes kept in the fields of
 * AbstractAttendee. The first constructor reads the entity's parameters and compares the e-mail
 * with the organizer's; the second copies the other side's attendee through parseFrom; toEntity
 * writes the fields back as an ATTENDEE. Status codes are indexes into PARTSTAT, so reading and
 * writing share one table.
 */
package org.dmfs.data;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.calendar.AbstractAttendee;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.properties.Property;
import org.dmfs.properties.typed.RecurrenceProperty;

/**
 * An ATTENDEE of a VEVENT with the values of the calendar provider: relationship ({@link #getDuration()}), type ({@link #getInterval()}), status (
 * {@link #getCount()}), name ({@link #getFrequency()}) and e-mail address ({@link #getUntil()}).
 */
final class AttendeeValue extends AbstractAttendee
{
	private final static Pattern MAILTO_PATTERN = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");

	/**
	 * Index 0 is null so that status 0 means no known PARTSTAT; the read loop starts at 1 for this
	 * reason.
	 */
	private final static String[] PARTSTAT = { null, "ACCEPTED", "DECLINED", "NEEDS-ACTION", "TENTATIVE" };


	/**
	 * Read an ATTENDEE property.
	 */
	AttendeeValue(TextEntity attendee, String organizer, int state)
	{
		super(state);
		email = attendee.getParameter("EMAIL");
		if (TextUtils.isEmpty(email))
		{
			email = attendee.getValue();
			Matcher matcher = MAILTO_PATTERN.matcher(email);
			if (matcher.find())
			{
				email = matcher.group(1);
			}
		}
		name = attendee.getParameter("CN");
		// 2 when the address equals the organizer's ignoring case, 1 otherwise, including a null
		// address.
		relationship = email != null && email.equalsIgnoreCase(organizer) ? 2 : 1;
		String role = attendee.getParameter("ROLE");
		// CUTYPE=RESOURCE takes precedence over ROLE: 3; OPT-PARTICIPANT 2, NON-PARTICIPANT 0, any
		// other or missing role 1.
		type = "RESOURCE".equalsIgnoreCase(attendee.getParameter("CUTYPE")) ? 3 : "OPT-PARTICIPANT".equalsIgnoreCase(role) ? 2 : "NON-PARTICIPANT"
			.equalsIgnoreCase(role) ? 0 : 1;
		status = 0;
		String partstat = attendee.getParameter("PARTSTAT");
		// Compared ignoring case, e.g. "tentative" gives 4; an unknown or missing PARTSTAT leaves
		// 0.
		for (int i = 1; i < PARTSTAT.length; ++i)
		{
			if (PARTSTAT[i].equalsIgnoreCase(partstat))
			{
				status = i;
			}
		}
	}


	/**
	 * Copy an attendee of the other side.
	 */
	AttendeeValue(Property attendee)
	{
		super(6);
		parseFrom(attendee);
	}


	/**
	 * Returns this attendee as an ATTENDEE property.
	 */
	MimeDirEntity toEntity()
	{
		// ROLE is always written, REQ-PARTICIPANT for a null type or 1; PARTSTAT only for status 1
		// to 4.
		TextEntity attendee = (TextEntity) VEvent.createTextEntity("", "ATTENDEE", "mailto:" + email);
		if (!TextUtils.isEmpty(name))
		{
			attendee.setParameter("CN", name);
		}
		if (type != null && type == 3)
		{
			attendee.setParameter("CUTYPE", "RESOURCE");
		}
		attendee.setParameter("ROLE", type != null && type == 2 ? "OPT-PARTICIPANT" : type != null && type == 0 ? "NON-PARTICIPANT" : "REQ-PARTICIPANT");
		if (status != null && status > 0 && status < PARTSTAT.length)
		{
			attendee.setParameter("PARTSTAT", PARTSTAT[status]);
		}
		return attendee;
	}


	@Override
	public boolean isEqualTo(Property other)
	{
		// Per the class comment getFrequency is the name, so two compatible attendees are equal
		// only with the same name.
		return isCompatibleWith(other) && TextUtils.equals(name, ((RecurrenceProperty) other).getFrequency());
	}


	@Override
	public boolean isValid()
	{
		// False only while the state is 6, the state the copy constructor hands to the superclass.
		return state != 6;
	}
}
