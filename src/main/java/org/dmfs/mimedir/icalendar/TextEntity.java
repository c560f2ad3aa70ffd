package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.MimeDirProperty;


/**
 * An iCalendar property with a TEXT value (SUMMARY, DESCRIPTION, ...) or a value that is read as text (ACTION, TRIGGER, ATTENDEE,
 * ATTACH, X-...). {@link #getValue()} returns it unescaped, base64 values (VALUE=BINARY) as they are.
 */
public class TextEntity extends MimeDirProperty
{
}
