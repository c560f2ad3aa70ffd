/*
 * Adapts one iCalendar VTODO inside a VCalendar to the sync framework's list of typed Property
 * values, in both directions. Reading is lazy: getEntities, isConfirmed, getRawValue and
 * getSyncKey call parseTodo, which runs once per adapter and turns the VTODO's properties into
 * sync values, after repairing broken recurrence rules and inconsistent start and due times.
 * Writing goes through parseFrom and addEntity, which wrap incoming values and set the dirty flag.
 * commit then rebuilds the VTODO's managed properties from those wrappers, stamps DTSTAMP and
 * SEQUENCE, and clears each wrapper's copied flag. The status field (read back through getLength)
 * and the dirty, removed and parsed flags carry state between these calls.
 */
package org.dmfs.data;

import android.text.TextUtils;
import android.text.format.Time;

import external.android.provider.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.calendar.SyncBoolValue;
import org.dmfs.calendar.SyncTimeListValue;
import org.dmfs.calendar.SyncTimeValue;
import org.dmfs.calendar.NumberedProperty;
import org.dmfs.calendar.StringProperty;
import org.dmfs.log.Log2;
import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.sync.EntitySink;
import org.dmfs.sync.EntitySource;
import org.dmfs.sync.SyncException;
import org.dmfs.properties.Property;
import org.dmfs.properties.typed.AllDayProperty;
import org.dmfs.properties.typed.ListProperty;
import org.dmfs.properties.typed.OrganizerProperty;
import org.dmfs.properties.typed.SequenceProperty;
import org.dmfs.properties.typed.TextValueProperty;
import org.dmfs.properties.typed.TimeProperty;
import org.dmfs.mimedir.EntityFactory;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.InvalidValueException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.util.Strings;
import org.dmfs.util.UtilsException;

/**
 * Adapter class for VTODOs.
 *
 */
public final class VTodoAdapter extends BaseEntityAdapter implements OrganizerProperty
{
	/**
	 * Matches a case-insensitive "mailto:" prefix anywhere in the value, and group 1 captures
	 * everything after it. For example, "MAILTO:name" yields "name".
	 */
	private final static Pattern MAILTO_PATTERN = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");
	/**
	 * Flags a BYMONTHDAY value that is out of range when it follows a ';': 32 to 39, 40 to 99, or
	 * any number of three or more digits. For example, ";BYMONTHDAY=35" is caught, while
	 * ";BYMONTHDAY=31" passes.
	 */
	private final static Pattern INVALID_BYMONTHDAY_PATTERN = Pattern
		.compile(";[Bb][Yy][Mm][Oo][Nn][Tt][Hh][Dd][Aa][Yy]=3[2-9]|;[Bb][Yy][Mm][Oo][Nn][Tt][Hh][Dd][Aa][Yy]=[4-9][0-9]|;[Bb][Yy][Mm][Oo][Nn][Tt][Hh][Dd][Aa][Yy]=[0-9]{3,}");
	/**
	 * Flags an RRULE part with an empty value, either "=" directly followed by ';' or "=" at the
	 * end, as in "FREQ=WEEKLY;BYDAY=".
	 */
	private final static Pattern EMPTY_VALUE_PATTERN = Pattern.compile("=;|=$");
	/**
	 * Finds COUNT=0 (any number of zeros) either followed by ';' or as the trailing part after
	 * ';'. Removing that match leaves a well-formed rule in both positions.
	 */
	private final static Pattern ZERO_COUNT_PATTERN = Pattern.compile("[Cc][Oo][Uu][Nn][Tt]=0+;|;[Cc][Oo][Uu][Nn][Tt]=0+$");
	/**
	 * An RRULE is accepted only if it contains FREQ= followed by a letter from the set S, M, H, D,
	 * W, Y, in either case.
	 */
	private final static Pattern FREQ_PATTERN = Pattern.compile("[Ff][Rr][Ee][Qq]=[SMHDWYsmhdwy]");

	/**
	 * Set as parseTodo begins, so that later calls to getEntities, isConfirmed, getRawValue or
	 * getSyncKey do not parse the VTODO again.
	 */
	private boolean parsed = false;
	private final List entityList = new ArrayList();
	/**
	 * Reported through getLength. It starts at 5, the first constructor and a successful commit
	 * set it to 6, markUnchanged sets it to 1, and commit skips its rebuild when it is 4.
	 */
	private int status = 5;
	private OrganizerProperty syncEntity = null;
	private VCalendar calendar = null;
	private VTodo todo = null;
	/**
	 * The sync-side identifier of this VTODO. getRawValue and getSyncKey append the recurrence ID
	 * to it for a recurrence instance.
	 */
	private String source = null;
	/**
	 * Returned by getValue and compared in isEqualTo. parseTodo fills it from the calendar when it
	 * is empty.
	 */
	private String etag = null;
	/**
	 * Set by markDeleted; the next commit removes the VTODO from its calendar and then clears this
	 * flag.
	 */
	private boolean removed = false;
	/**
	 * Raised by any addition, removal or parseFrom. commit also ORs in each wrapper's copied flag,
	 * then reports the result and resets this flag.
	 */
	private boolean dirty = false;

	/**
	 * ORGANIZER e-mail address
	 */
	public String organizer = null;
	/**
	 * timezone TZID
	 */
	public String timezone;
	/**
	 * recurrence ID in case of an recurring event
	 */
	private Time recurrenceId = null;

	private boolean utc = false;


	/**
	 * Create a new VTODO entity from the given sync class.
	 * This constructor is used to create a new (yet not existing) VTODO entity for insert into a vCalendar.
	 * 
	 *
	 * @param syncclass
	 *            The sync class to take the source and the values from.
	 * @param vCalendar
	 *            The vCalendar where to add this VTODO to.
	 */
	public VTodoAdapter(Property syncclass, VCalendar vCalendar) throws IOException, InstantiationException, DataException, SyncException,
			MimeDirException, InvalidValueException, MimeDirParseException, UtilsException
	{
		// Only OrganizerProperty sources are accepted, because the source identifier is taken from
		// their raw value.
		if (!(syncclass instanceof OrganizerProperty))
		{
			throw new IOException("incompatible syncClass");
		}
		this.source = (((OrganizerProperty) syncclass).getRawValue());
		this.calendar = vCalendar;
		if (todo == null)
		{
			todo = (VTodo) EntityFactory.createEntity("VTODO");
			dirty = true;
		}
		this.calendar.addEntity(todo);
		// Status 6 keeps parseTodo from reading the new, empty VTODO, and it makes commit report a
		// change.
		this.status = 6;
		// Copies the incoming values into wrappers, so the first commit writes them into the VTODO
		// just attached.
		parseFrom(syncclass);
		Log2.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "create VEvent from SyncClass status: " + status);
	}

	/**
	 * Create a new VTODO entity from an existing VTODO object from the given vCalendar.
	 *
	 * @param vCalendar
	 *            The vCalendar containing the VTODO.
	 * @param vTODO
	 *            The VTODO contained in the vCalendar.
	 * @param source
	 *            The source of this VTODO.
	 * @param etag
	 *            Current etag of the VTODO
	 * @param status
	 *            Current SyncStatus
	 */
	public VTodoAdapter(VCalendar vCalendar, VTodo vTODO, String source, String etag, int status)
	{
		// This constructor neither parses nor marks anything dirty; parsing is deferred until the
		// values are first requested.
		this.source = source;
		this.etag = etag;
		this.calendar = vCalendar;
		this.todo = vTODO;
		this.status = status;

		Log2.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "create Vtodo from source: " + this.source + " status: " + this.status + " etag: " + etag);
	}

	/**
	 * Parsing
	 */
	private void parseTodo() throws DataException, MimeDirParseException, UtilsException
	{
		if (todo != null && status != 6 && parsed == false)
		{
			// A missing etag is taken from the enclosing calendar, so that isEqualTo has a value
			// to compare.
			if (TextUtils.isEmpty((CharSequence) etag))
			{
				etag = calendar.getEtag();
			}
			parsed = true;
			Integer privacy = Tasks.nullInteger;
			// This local variable shadows the status field. It collects the task's iCalendar
			// STATUS, which defaults to 0 (the value written back as NEEDS-ACTION), and does not
			// affect the adapter's sync status.
			int status = 0;
			Time dtstart = null;
			Time due = null;
			String duration = null;
			String rrule = null;
			Time completed = null;
			List exdateList = null;
			List rdateList = null;
			List rruleList = null;

			// Each property is dispatched by case-insensitive name. Names not handled here are
			// left in the VTODO and produce no sync value.
			ArrayList vEntity = todo.getEntities();
			for (int i = 0; i < vEntity.size(); i++)
			{
				final MimeDirEntity vProperty = (MimeDirEntity) vEntity.get(i);

				if ("DTSTART".equalsIgnoreCase(vProperty.getName()))
				{
					dtstart = ((DateTimeEntity) vProperty).getTime();
					addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:START", dtstart);
					// The first of DTSTART or DUE that carries a time sets the timezone. Later
					// ones do not override it.
					if (timezone == null)
					{
						timezone = dtstart.timezone;
						addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);
					}
				}
				else if ("DUE".equalsIgnoreCase(vProperty.getName()))
				{
					due = ((DateTimeEntity) vProperty).getTime();
					addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE", due);
					if (timezone == null)
					{
						timezone = due.timezone;
						addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);
					}
				}
				else if ("CREATED".equalsIgnoreCase(vProperty.getName()))
				{
					addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED", ((DateTimeEntity) vProperty).getTime());
				}
				else if ("COMPLETED".equalsIgnoreCase(vProperty.getName()))
				{
					completed = ((DateTimeEntity) vProperty).getTime();
					addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED", completed);
				}
				else if ("LAST-MODIFIED".equalsIgnoreCase(vProperty.getName()))
				{
					addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED", ((DateTimeEntity) vProperty).getTime());
				}
				else if ("DURATION".equalsIgnoreCase(vProperty.getName()))
				{
					// DURATION is held back and emitted only after the loop, and only when a
					// DTSTART was seen.
					duration = new String(((TextEntity) vProperty).getValue());
				}
				else if ("DESCRIPTION".equalsIgnoreCase(vProperty.getName()))
				{
					addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", new String(((TextEntity) vProperty).getValue()));
				}
				else if ("UID".equalsIgnoreCase(vProperty.getName()))
				{
					uid = new String(((TextEntity) vProperty).getValue());
				}
				else if ("EXDATE".equalsIgnoreCase(vProperty.getName()))
				{
					// Repeated EXDATE and RDATE properties are merged into a single list each,
					// which is emitted as one time-list value after the loop.
					if (exdateList == null)
					{
						exdateList = new ArrayList();
					}
					exdateList.addAll(((DateTimeListEntity) vProperty).getTimeList());
				}
				else if ("RECURRENCE-ID".equalsIgnoreCase(vProperty.getName()))
				{
					recurrenceId = ((DateTimeEntity) vProperty).getTime();
					addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
				}
				else if ("SUMMARY".equalsIgnoreCase(vProperty.getName()))
				{
					addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", new String(((TextEntity) vProperty).getValue()));
				}
				else if ("RRULE".equalsIgnoreCase(vProperty.getName()))
				{
					// Spaces are removed and the first negative COUNT is cut out. For example,
					// "FREQ=DAILY;COUNT=-1;INTERVAL=2" becomes "FREQ=DAILY;;INTERVAL=2", which the
					// next step collapses.
					rrule = new String(((UnescapedTextEntity) vProperty).getValue().replaceAll(" ", "").replaceFirst("\\b[Cc][Oo][Uu][Nn][Tt]=-\\d+", ""));

					// A run of separators, such as ";;" left by the COUNT removal, is collapsed to
					// one ';', so that EMPTY_VALUE_PATTERN does not reject the rule afterwards.
					if (rrule.contains(";;")) // collapse repeated ';'
					{
						Log2.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "old rule: " + rrule);
						rrule = rrule.replaceAll(";;+", ";");
						Log2.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "new rule: " + rrule);
					}

					// A value that still carries the "RRULE:" prefix is cut down to the rule body,
					// which is what the checks below expect.
					if (rrule.startsWith("RRULE:"))
					{
						rrule = rrule.substring(6);
					}

					/*
					 * Validate RRULE to find broken rrules before they are send to the provider.
					 */
					if (rrule.length() > 5 && FREQ_PATTERN.matcher(rrule).find() 
					 && !rrule.contains("#") && !INVALID_BYMONTHDAY_PATTERN.matcher(rrule).find() && !EMPTY_VALUE_PATTERN.matcher(rrule).find())
					{
						// check for rrule count param with value 0
						Matcher matcher = ZERO_COUNT_PATTERN.matcher(rrule);
						// A zero COUNT either aborts parsing with a DataException (when
						// reportBrokenEvents is set) or is removed. For example,
						// "FREQ=DAILY;COUNT=0" becomes "FREQ=DAILY".
						if (matcher.find())
						{
							if (SyncAdapter.reportBrokenEvents)
							{
								throw new DataException("invalid RRULE '" + rrule + "' in '" + source + "'");
							}
							Log2.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "removing zero count in '" + rrule + "'");
							rrule = matcher.replaceFirst("");
							Log2.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "fixed RRULE '" + rrule + "'");
						}

						// construct rrule list which will be joined below
						if (rruleList == null)
						{
							rruleList = new ArrayList();
						}
						// A rule that fails any of the checks above is dropped without a log
						// entry. Accepted rules are later joined with newlines into one text
						// value.
						rruleList.add(rrule);
					}
				}
				else if ("RDATE".equalsIgnoreCase(vProperty.getName()))
				{
					if (rdateList == null)
					{
						rdateList = new ArrayList();
					}
					rdateList.addAll(((DateTimeListEntity) vProperty).getTimeList());
				}
				else if ("LOCATION".equalsIgnoreCase(vProperty.getName()))
				{
					addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", new String(((TextEntity) vProperty).getValue()));
				}
				else if ("ORGANIZER".equalsIgnoreCase(vProperty.getName()))
				{
					// The organizer is chosen in this order: the EMAIL parameter when it is
					// non-empty, otherwise the property value, with any mailto: prefix stripped in
					// both cases.
					organizer = new String(((TextEntity) vProperty).getValue());

					// favour EMAIL parameter
					final String email = ((TextEntity) vProperty).getParameter("EMAIL");
					if (!TextUtils.isEmpty(email))
					{
						organizer = email;
					}
					Matcher matcher = MAILTO_PATTERN.matcher(organizer);
					if (matcher.find())
					{
						organizer = matcher.group(1);
					}
					Log2.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "loaded organizer: " + organizer);
					addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer);
				}
				else if ("CLASS".equalsIgnoreCase(vProperty.getName()))
				{
					// A CLASS value other than these three keeps the default from Tasks.nullInteger.
					if ("PRIVATE".equalsIgnoreCase(((TextEntity) vProperty).getValue()))
					{
						privacy = 1;
					}
					else if ("PUBLIC".equalsIgnoreCase(((TextEntity) vProperty).getValue()))
					{
						privacy = 0;
					}
					else if ("CONFIDENTIAL".equalsIgnoreCase(((TextEntity) vProperty).getValue()))
					{
						privacy = 2;
					}
					if (privacy != null)
					{
						addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", privacy.intValue());
					}
				}
				else if ("STATUS".equalsIgnoreCase(vProperty.getName()))
				{
					// Maps iCalendar STATUS to the numbers that commit maps back. An unrecognised
					// value keeps the previous local status.
					if ("IN-PROCESS".equalsIgnoreCase(((TextEntity) vProperty).getValue()))
					{
						status = 1;
					}
					else if ("NEEDS-ACTION".equalsIgnoreCase(((TextEntity) vProperty).getValue()))
					{
						status = 0;
					}
					else if ("CANCELLED".equalsIgnoreCase(((TextEntity) vProperty).getValue()))
					{
						status = 3;
					}
					else if ("COMPLETED".equalsIgnoreCase(((TextEntity) vProperty).getValue()))
					{
						status = 2;
					}

				}
				else if ("PERCENT-COMPLETE".equalsIgnoreCase(vProperty.getName()))
				{
					// A non-numeric value is skipped and the parse goes on; the result is clamped,
					// e.g. 150 becomes 100 and -5 becomes 0.
					try
					{
						addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE",
							Math.max(0, Math.min(100, Integer.parseInt(((TextEntity) vProperty).getValue()))));
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}

				else if ("PRIORITY".equalsIgnoreCase(vProperty.getName()))
				{
					// Clamped to 0 to 9, e.g. 12 becomes 9; a non-numeric value is skipped.
					try
					{
						addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY",
							Math.max(0, Math.min(9, Integer.parseInt(((TextEntity) vProperty).getValue()))));
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
			}

			// START check
			if (dtstart != null && due != null && dtstart.allDay != due.allDay)
			{
				// When DTSTART and DUE disagree on all-day, DUE wins. Either DTSTART becomes an
				// all-day date in UTC, or it loses its all-day flag and takes DUE's timezone,
				// which also becomes the adapter's timezone.
				if (due.allDay)
				{
					// due is all-day, make the start all-day too
					dtstart.set(dtstart.monthDay, dtstart.month, dtstart.year);
					dtstart.timezone = Time.TIMEZONE_UTC;
					dtstart.normalize(false);
				}
				else
				{
					// just disable all-day
					dtstart.allDay = false;
					// set the timezone
					dtstart.timezone = due.timezone;
					timezone = due.timezone;
					dtstart.normalize(false);
				}
				Log2.error("org.dmfs.icalendaradapter.VTodoAdapter", "all day flags don't match, fixed dates: due: " + due + " start: " + dtstart);
			}

			// A DUE earlier than DTSTART is resolved by moving the start onto the due time, so the
			// start is never later than the due time.
			if (dtstart != null && due != null && due.before(dtstart))
			{
				dtstart.set(due);
				Log2.error("org.dmfs.icalendaradapter.VTodoAdapter", "due was < dtstart, changed to due: " + due + " start: " + dtstart);
			}

			// A DURATION without a DTSTART is dropped.
			if (dtstart != null && duration != null)
			{
				addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", duration);
			}
			// END check

			if (exdateList != null)
			{
				addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdateList);
			}

			if (rdateList != null)
			{
				addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rdateList);
			}

			if (rruleList != null)
			{
				// Several RRULEs travel as one string separated by "\n"; commit splits them again
				// on the same character.
				addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", Strings.join("\n", rruleList));
			}

			// A COMPLETED time before the current moment forces status 2 (COMPLETED), whatever
			// STATUS said. A COMPLETED time in the future leaves the parsed status in place.
			Time now = new Time();
			now.setToNow();

			// VTODO status, completed in the past means completed
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", completed != null && completed.before(now) ? 2 : status);
		}
	}

	@Override
	public String getValue()
	{
		// The etag is the value that isEqualTo compares against the other side.
		return etag;
	}

	@Override
	public void setUid(String uid) throws InvalidValueException
	{
		if (todo != null)
		{
			todo.setEntity(VTodo.createTextEntity("", "UID", uid));
			this.uid = uid;
		}
	}

	@Override
	public void updateSync(String valueName, String value)
	{
		// nothing to do
	}

	@Override
	public void preload(List list)
	{
		// nothing to do
	}

	@Override
	public void parseFrom(Property syncclass) throws IOException, DataException, SyncException, InvalidValueException, MimeDirParseException,
			UtilsException
	{
		// The check is against OrganizerProperty, but the entities are then read through an
		// EntitySource cast, so a source must be both.
		if (!(syncclass instanceof OrganizerProperty))
		{
			throw new IOException("incompatible syncclass");
		}
		dirty = true;
		// Each incoming value is wrapped through addEntity. Values of unsupported types are
		// silently skipped.
		Property entities[] = ((EntitySource) syncclass).getEntities();
		for (int i = 0; i < entities.length; i++)
		{
			addEntity(entities[i]);
		}
	}

	@Override
	public boolean supports(int version)
	{
		// True only when version has no bits other than bit 0, that is 0 or 1. For example, 3 & 1
		// = 1, which is not 3, so 3 returns false.
		return (version & 1) == version;
	}

	@Override
	public boolean commit(EntitySink sink) throws InvalidValueException
	{
		// Deletion takes precedence over any pending edits. The VTODO is removed from the
		// calendar, and the result is false unless status is 6.
		if (removed == true)
		{
			if (calendar != null && todo != null)
			{
				calendar.removeEntity(todo);
			}
			removed = false;
			dirty = false;
		}
		else if (status != 4)
		{
			// A wrapper whose copied flag is set counts as a change even if the adapter itself is
			// not dirty.
			Iterator it = entities.iterator();
			while (it.hasNext())
			{
				Property entity = (Property) it.next();
				if (entity instanceof StringProperty)
				{
					dirty |= ((StringProperty) entity).copied;
				}
				else if (entity instanceof NumberedProperty)
				{
					dirty |= ((NumberedProperty) entity).copied;
				}
				else if (entity instanceof SyncBoolValue)
				{
					dirty |= ((SyncBoolValue) entity).copied;
				}
				else if (entity instanceof SyncTimeValue)
				{
					dirty |= ((SyncTimeValue) entity).copied;
				}
				else if (entity instanceof SyncTimeListValue)
				{
					dirty |= ((SyncTimeListValue) entity).copied;
				}
			}

			if (dirty)
			{
				String duration = null;
				// Every property that this method writes is removed first, so re-adding from the
				// wrappers cannot create duplicates. Properties outside this list, such as UID,
				// ORGANIZER and SEQUENCE, survive.
				Log2.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "committing VEvent " + source);

				// clean up all properties
				todo.removeEntities("SUMMARY");
				todo.removeEntities("DESCRIPTION");
				todo.removeEntities("CLASS");
				todo.removeEntities("DTSTART");
				todo.removeEntities("DURATION");
				todo.removeEntities("DUE");
				todo.removeEntities("LOCATION");
				todo.removeEntities("RECURRENCE-ID");
				todo.removeEntities("STATUS");
				todo.removeEntities("PERCENT-COMPLETE");
				todo.removeEntities("COMPLETED");
				todo.removeEntities("CREATED");
				todo.removeEntities("LAST-MODIFIED");
				todo.removeEntities("PRIORITY");
				todo.removeEntities("RRULE");
				todo.removeEntities("EXDATE");
				todo.removeEntities("RDATE");

				// Builds the VTODO again from the wrappers, clearing each wrapper's copied flag so
				// the next commit sees no change. An empty DESCRIPTION, SUMMARY or LOCATION is
				// simply omitted.
				it = entities.iterator();
				while (it.hasNext())
				{
					Property entity = (Property) it.next();
					if (entity instanceof StringProperty)
					{
						final StringProperty stringVal = (StringProperty) entity;
						if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(stringVal.value))
						{
							if (!TextUtils.isEmpty(stringVal.text))
							{
								todo.addEntity(VTodo.createTextEntity("", "DESCRIPTION", stringVal.text == null ? "" : ((String) stringVal.text)));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(stringVal.value))
						{
							if (!TextUtils.isEmpty(stringVal.text))
							{
								todo.addEntity(VTodo.createTextEntity("", "SUMMARY", stringVal.text));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(stringVal.value))
						{
							if (!TextUtils.isEmpty(stringVal.text))
							{
								// An ORGANIZER value only updates the organizer field. No
								// ORGANIZER property is written to the VTODO here.
								if (TextUtils.isEmpty(organizer) || !organizer.equals(stringVal.text))
								{
									organizer = stringVal.text;
								}
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(stringVal.value))
						{
							if (!TextUtils.isEmpty(stringVal.text))
							{
								todo.addEntity(VTodo.createTextEntity("", "LOCATION", stringVal.text));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(stringVal.value))
						{
							duration = stringVal.text;
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(stringVal.value))
						{
							String newTimezone = stringVal.text;
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(stringVal.value))
						{
							// split the joined string into multiple RRULEs
							if (!TextUtils.isEmpty(stringVal.text))
							{
								// The joined rule string is uppercased with the English locale and
								// split on "\n". Each line becomes its own RRULE property.
								for (String rrule : stringVal.text.toUpperCase(Locale.ENGLISH).split("\n"))
								{
									todo.addEntity(VEvent.createTextEntity("", "RRULE", rrule));
								}
							}
						}
						stringVal.copied = false;
					}
					else if (entity instanceof SyncTimeValue)
					{
						final SyncTimeValue timeVal = (SyncTimeValue) entity;
						if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(timeVal.value))
						{
							if (utc)
							{
								timeVal.time.switchTimezone("UTC");
							}
							todo.addEntity(VTodo.createTimeEntity("", "DTSTART", timeVal.time));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE".equals(timeVal.value))
						{
							todo.addEntity(VTodo.createTimeEntity("", "DUE", timeVal.time));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED".equals(timeVal.value))
						{
							todo.addEntity(VTodo.createTimeEntity("", "COMPLETED", timeVal.time));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED".equals(timeVal.value))
						{
							todo.addEntity(VTodo.createTimeEntity("", "CREATED", timeVal.time));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED".equals(timeVal.value))
						{
							todo.addEntity(VTodo.createTimeEntity("", "LAST-MODIFIED", timeVal.time));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(timeVal.value))
						{
							// The recurrence ID is not written here; it is applied after the loop,
							// converted to UTC.
							recurrenceId = timeVal.time;
						}
						timeVal.copied = false;
					}
					else if (entity instanceof SyncTimeListValue)
					{
						final SyncTimeListValue listVal = (SyncTimeListValue) entity;
						if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(listVal.value))
						{
							// Each RDATE or EXDATE is written as a separate property holding a
							// single date, rather than as one property holding a list.
							if (listVal.list != null && listVal.list.size() > 0)
							{
								for (Time date : (List<Time>) listVal.list)
								{
									ArrayList vTimeList = new ArrayList();
									vTimeList.add(date);
									todo.addEntity(VEvent.createTimeListEntity("", "RDATE", vTimeList));
								}
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(listVal.value))
						{
							if (listVal.list != null && listVal.list.size() > 0)
							{
								for (Time date : (List<Time>) listVal.list)
								{
									ArrayList vTimeList = new ArrayList();
									vTimeList.add(date);
									todo.addEntity(VEvent.createTimeListEntity("", "EXDATE", vTimeList));
								}
							}
						}
						listVal.copied = false;
					}
					else if (entity instanceof NumberedProperty)
					{
						final NumberedProperty numberVal = (NumberedProperty) entity;
						if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(numberVal.value))
						{
							// This is the inverse of the CLASS mapping in parseTodo. Any number
							// other than 0, 1 or 2 writes no CLASS.
							String eventPrivacy = "";
							switch (numberVal.number)
							{
								case 0:
									eventPrivacy = "PUBLIC";
									break;
								case 1:
									eventPrivacy = "PRIVATE";
									break;
								case 2:
									eventPrivacy = "CONFIDENTIAL";
									break;
							}
							if (!TextUtils.isEmpty(eventPrivacy))
							{
								todo.addEntity(VTodo.createTextEntity("", "CLASS", eventPrivacy));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(numberVal.value))
						{
							final int eventStatus = numberVal.number;
							Log2.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "event status is " + eventStatus);
							String eventStatusString = "";
							switch (eventStatus)
							{
								case 0:
									eventStatusString = "NEEDS-ACTION";
									break;
								case 1:
									eventStatusString = "IN-PROCESS";
									break;
								case 2:
									eventStatusString = "COMPLETED";
									break;
								case 3:
									eventStatusString = "CANCELLED";
									break;
							}
							// Values 0 to 3 map to the STATUS names read by parseTodo. Any other
							// number writes no STATUS.
							if (!TextUtils.isEmpty(eventStatusString))
							{
								todo.addEntity(VTodo.createTextEntity("", "STATUS", eventStatusString));
							}
						}

						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE".equals(numberVal.value))
						{
							todo.addEntity(VTodo.createTextEntity("", "PERCENT-COMPLETE", Integer.toString(numberVal.number)));
						}

						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY".equals(numberVal.value))
						{
							todo.addEntity(VTodo.createTextEntity("", "PRIORITY", Integer.toString(numberVal.number)));
						}
						numberVal.copied = false;
					}
					else if (entity instanceof SyncBoolValue)
					{
						((SyncBoolValue) entity).copied = false;
					}
					else
					{
						Log2.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "!!!!!!!!!!!!!!!!!!!!!!!!!unknown entity type " + entity.getRawValue());
					}
				}

				// RFC 5545 allows DURATION only with DTSTART and without DUE
				if (!TextUtils.isEmpty(duration) && todo.getEntity("DTSTART") != null && todo.getEntity("DUE") == null)
				{
					todo.addEntity(VTodo.createTextEntity("", "DURATION", duration));
				}

				// DTSTAMP always records the commit time in UTC, replacing any earlier stamp.
				Time now = new Time(Time.TIMEZONE_UTC);
				now.setToNow();
				// add stamp
				todo.setEntity(VTodo.createTimeEntity("", "DTSTAMP", now));

				// increment the sequence number if the source is known
				if (source != null)
				{
					// SEQUENCE goes up by one on each commit of a known source. A missing or
					// unparsable value counts as 0, so SEQUENCE:4 becomes 5 and an absent one
					// becomes 1.
					MimeDirEntity entity = todo.getEntity("SEQUENCE");
					int seq = 0;
					if (entity != null)
					{
						try
						{
							seq = Integer.parseInt(((TextEntity) entity).getValue());
						}
						catch (Exception e)
						{
							e.printStackTrace();
							seq = 0;
						}
					}
					todo.setEntity(VTodo.createTextEntity("", "SEQUENCE", Integer.toString(++seq)));
				}

				// set recurrence ID in case of a modified occurrence duplicate
				if (isConfirmed() && recurrenceId != null)
				{
					// The recurrence ID is converted to UTC in place before it is written, so the
					// Time held by the adapter changes too.
					if (!recurrenceId.timezone.equals("UTC"))
					{
						recurrenceId.switchTimezone("UTC");
					}
					todo.setEntity(VTodo.createTimeEntity("", "RECURRENCE-ID", recurrenceId));
				}

				// After a rebuild the status is 6, so this and every later commit report true
				// until the status is changed by other code.
				status = 6;
			}
		}
		// The dirty flag is reset whatever the outcome, so a second commit without new changes
		// returns status == 6 alone.
		boolean result = dirty;
		dirty = false;
		return result || status == 6;
	}

	@Override
	public String getTimezone()
	{

		// The last TIMEZONE text value wins, unless an IS_ALLDAY value that is true appears, which
		// returns null at once.
		Iterator it = entities.iterator();
		String timezone = null;
		while (it.hasNext())
		{
			Property entity = (Property) it.next();
			if (entity instanceof StringProperty)
			{
				final StringProperty stringVal = (StringProperty) entity;
				if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(stringVal.value))
				{
					timezone = stringVal.text;
				}
			}
			else if (entity instanceof SyncBoolValue)
			{
				final SyncBoolValue boolVal = (SyncBoolValue) entity;
				if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(boolVal.value) && boolVal.flag == true)
				{
					timezone = null;
					break;
				}
			}
		}
		return timezone;
	}

	@Override
	public boolean matchesMask(int syncFlags)
	{
		// True only for masks that use nothing but bits 0 and 2: 0, 1, 4 or 5. For example, 2 & 5
		// = 0, so 2 fails.
		return (syncFlags & 5) == syncFlags;
	}

	@Override
	public boolean isEqualTo(Property syncClass)
	{
		// Equality requires the other side's getLength() to be 1, the same raw value, and the same
		// etag. The cast is safe because isCompatibleWith has already checked the type.
		return (syncClass.getLength() == 1) && this.isCompatibleWith(syncClass) && (TextUtils.equals(etag, ((OrganizerProperty) syncClass).getValue()));
	}

	@Override
	public boolean isCompatibleWith(Property syncClass)
	{
		// Compatibility is decided by the raw value alone, so a recurrence instance only matches a
		// value whose key carries the same "@millis" suffix.
		return syncClass instanceof OrganizerProperty && TextUtils.equals(this.getRawValue(), syncClass.getRawValue());
	}

	@Override
	public Property[] getEntities() throws DataException, MimeDirParseException, UtilsException
	{
		// Triggers the one-time parse, then returns a snapshot array. Later additions do not
		// change an array already returned.
		parseTodo();
		return (Property[]) entities.toArray(new Property[entities.size()]);
	}

	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public Property addEntity(Property entity)
	{
		// The checks run in this order and the first matching type wins. A value matching none of
		// them returns null and leaves the dirty flag unchanged.
		Property syncEntity = null;
		if (entity instanceof AllDayProperty)
		{
			syncEntity = new SyncBoolValue(entity);
			entities.add(syncEntity);
			dirty = true;
		}
		else if (entity instanceof TimeProperty)
		{
			syncEntity = new SyncTimeValue(entity);
			entities.add(syncEntity);
			dirty = true;
		}
		else if (entity instanceof TextValueProperty)
		{
			syncEntity = new StringProperty(entity);
			entities.add(syncEntity);
			dirty = true;
		}
		else if (entity instanceof ListProperty)
		{
			syncEntity = new SyncTimeListValue(entity);
			entities.add(syncEntity);
			dirty = true;
		}
		else if (entity instanceof SequenceProperty)
		{
			syncEntity = new NumberedProperty(entity);
			entities.add(syncEntity);
			dirty = true;
		}
		// The returned wrapper is the one stored, so callers that change it affect what commit
		// writes.
		return syncEntity;
	}

	@Override
	public String getRawValue()
	{
		// Calling isConfirmed here may parse the VTODO first. A recurrence instance gets the key
		// source@millis, for example "abc" with a recurrence ID of 1000 ms gives "abc@1000".
		if (isConfirmed())
		{
			Log2.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "VTODO " + source + "@" + recurrenceId.toMillis(false));
			return source + "@" + recurrenceId.toMillis(false);
		}
		else
		{
			return source;
		}
	}

	@Override
	public Property findEntity(Property entity)
	{
		// A linear scan that returns the first wrapper compatible with the given value, or null if
		// none is.
		Iterator it = entities.iterator();
		while (it.hasNext())
		{
			Property current = (Property) it.next();
			if (current.isCompatibleWith(entity))
			{
				return current;
			}
		}
		return null;
	}

	@Override
	public int getLength()
	{
		return status;
	}

	@Override
	public void removeEntity(Property entity)
	{
		// Any non-null argument marks the adapter dirty, even if it was not in the list.
		if (entities.contains(entity))
		{
			entities.remove(entity);
		}
		dirty |= entity != null;
	}

	@Override
	public boolean isValid()
	{
		// Valid means no pending delete, no unsaved change, status not 6, and every wrapper valid.
		boolean valid = (removed || dirty || status == 6) != true;

		for (Property entity : (List<Property>) entities)
		{
			valid &= entity.isValid();
		}

		// A valid adapter drops its calendar and VTODO references. After that, parseTodo and
		// setUid do nothing.
		if (valid)
		{
			calendar = null;
			todo = null;
		}

		return valid;
	}

	@Override
	public String getSyncKey()
	{
		if (isConfirmed())
		{
			Log2.verbose("org.dmfs.icalendaradapter.VTodoAdapter", "VTodo " + source + "@" + recurrenceId.toMillis(false));
			return source + "@" + recurrenceId.toMillis(false);
		}
		else
		{
			return source;
		}
	}

	@Override
	public boolean isConfirmed()
	{
		try
		{
			// Parse failures are printed and swallowed here, so the answer then depends only on
			// whatever recurrence ID was read before the failure.
			parseTodo();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		// True when the VTODO has a RECURRENCE-ID, or when commit received one from the sync side.
		return recurrenceId != null;
	}

	///////////////////////////////////////////////////////////////////
	// additional API

	/**
	 * Sets this entity to be removed from its VTODO on commit.
	 */
	public final void markDeleted()
	{
		// Raising dirty as well keeps isValid from reporting this adapter as valid before the
		// delete is committed.
		removed = true;
		dirty = true;
	}

	/**
	 * Mark this VTODO entity to be unchanged.
	 */
	@Override
	public void markUnchanged()
	{
		// Status 1 is set only when there are no pending changes. That is the value isEqualTo
		// expects from getLength().
		if (dirty == false)
		{
			status = 1;
		}
	}

	/**
	 * Returns the source of this VTODO.
	 */
	@Override
	public String getMailto()
	{
		// Returns the source identifier itself, never an organizer address.
		return source;
	}
}
