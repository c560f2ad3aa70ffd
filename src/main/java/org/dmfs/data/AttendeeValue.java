package org.dmfs.data;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.properties.Property;
import org.dmfs.properties.typed.RecurrenceProperty;

/**
 * An ATTENDEE of a VEVENT with the values of the calendar provider: relationship ({@link #getDuration()}), type ({@link #getInterval()}), status (
 * {@link #getCount()}), name ({@link #getFrequency()}) and e-mail address ({@link #getUntil()}).
 */
final class AttendeeValue implements RecurrenceProperty
{
	private final static Pattern MAILTO_PATTERN = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");

	private final static String[] PARTSTAT = { null, "ACCEPTED", "DECLINED", "NEEDS-ACTION", "TENTATIVE" };

	private String name;
	private String email;
	private Integer relationship;
	private Integer type;
	private Integer status;
	private final int state;


	/**
	 * Read an ATTENDEE property.
	 */
	AttendeeValue(TextEntity attendee, String organizer, int state)
	{
		this.state = state;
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
		relationship = email != null && email.equalsIgnoreCase(organizer) ? 2 : 1;
		String role = attendee.getParameter("ROLE");
		type = "RESOURCE".equalsIgnoreCase(attendee.getParameter("CUTYPE")) ? 3 : "OPT-PARTICIPANT".equalsIgnoreCase(role) ? 2 : "NON-PARTICIPANT"
			.equalsIgnoreCase(role) ? 0 : 1;
		status = 0;
		String partstat = attendee.getParameter("PARTSTAT");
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
		state = 6;
		parseFrom(attendee);
	}


	/**
	 * Returns this attendee as an ATTENDEE property.
	 */
	MimeDirEntity toEntity()
	{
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
	public Integer getDuration()
	{
		return relationship;
	}


	@Override
	public Integer getInterval()
	{
		return type;
	}


	@Override
	public Integer getCount()
	{
		return status;
	}


	@Override
	public String getFrequency()
	{
		return name;
	}


	@Override
	public String getUntil()
	{
		return email;
	}


	@Override
	public String getValue()
	{
		return null;
	}


	@Override
	public void parseFrom(Property attendee)
	{
		if (attendee instanceof RecurrenceProperty)
		{
			RecurrenceProperty other = (RecurrenceProperty) attendee;
			relationship = other.getDuration();
			type = other.getInterval();
			status = other.getCount();
			name = other.getFrequency();
			email = other.getUntil();
		}
	}


	@Override
	public boolean supports(int feature)
	{
		return false;
	}


	@Override
	public boolean isEqualTo(Property other)
	{
		return isCompatibleWith(other) && TextUtils.equals(name, ((RecurrenceProperty) other).getFrequency());
	}


	@Override
	public boolean isCompatibleWith(Property other)
	{
		return other instanceof RecurrenceProperty && email != null && email.equalsIgnoreCase(((RecurrenceProperty) other).getUntil());
	}


	@Override
	public String getName()
	{
		return null;
	}


	@Override
	public String getRawValue()
	{
		return email == null ? null : "org.dmfs.sync.entities.calendar.SyncAttendee:" + email.toLowerCase();
	}


	@Override
	public int getLength()
	{
		return state;
	}


	@Override
	public boolean isValid()
	{
		return state != 6;
	}
}
