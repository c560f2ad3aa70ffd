/*
 * Wraps one row of the Android tasks provider as a sync entity that holds its field values as a
 * list of typed properties, each tagged with a key string such as the TITLE or START key. A task
 * is filled either from a cursor, where loadMeta reads the sync columns and then loadChild adds
 * one entry per value column, or from another OrganizerProperty, where parseFrom replaces the
 * entries through addEntity. commit reads the entries back and builds an insert, update or delete
 * through a TaskEditor taken from the shared EntityStore. apply only queues that operation into
 * the editor's batch. Recurring-task instances are keyed by the master sync id plus the recurrence
 * time, which getRawValue, getSyncKey and isCompatibleWith all depend on.
 */
package org.dmfs.tasks;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;

import external.android.provider.Duration;
import external.android.provider.Tasks;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.calendar.NumberedProperty;
import org.dmfs.calendar.SyncBoolValue;
import org.dmfs.calendar.StringProperty;
import org.dmfs.calendar.SyncTimeListValue;
import org.dmfs.calendar.SyncTimeValue;
import org.dmfs.data.DataException;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.exceptions.InvalidEncodingException;
import org.dmfs.mimedir.exceptions.InvalidNodeMapException;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TimeZoneMapper;
import org.dmfs.sync.EntitySink;
import org.dmfs.sync.EntitySource;
import org.dmfs.sync.IncompatibleEntitySourceException;
import org.dmfs.properties.Property;
import org.dmfs.properties.typed.AllDayProperty;
import org.dmfs.properties.typed.ListProperty;
import org.dmfs.properties.typed.OrganizerProperty;
import org.dmfs.properties.typed.SequenceProperty;
import org.dmfs.properties.typed.TextValueProperty;
import org.dmfs.properties.typed.TimeProperty;
import org.dmfs.tree.TreeBuilderException;

/**
 * 
 * A task in the tasks provider storage, held as a list of sync values.
 * 
 */
public final class Task implements OrganizerProperty, EntitySource, EntityCursorListener
{

    /**
     * Remote sync id; for an instance row loadMeta overwrites it with the master's sync id.
     */
    private String syncId;
    private String syncVersion;
    /**
     * Set by loadMeta from the row flags, or to 6 for a task built from a foreign property;
     * getLength returns it and isEqualTo only matches state 1.
     */
    private int syncState;
    /**
     * The task's values. Each entry's value string names the field it holds. loadChild appends to
     * it, parseFrom clears and refills it, and commit reads it.
     */
    private final ArrayList<Property> entries = new ArrayList<Property>();
    /**
     * Provider _id, or -1 while the task has no row; commit then inserts through an editor looked
     * up by sync id instead of updating by id.
     */
    private long rowId = -1;
    /**
     * Makes commit write an insert or update; set by parseFrom or by any entry whose copied flag
     * is set, and cleared after each write.
     */
    private boolean changed = false;
    /**
     * Set by markForDeletion; the next commit deletes the row instead of writing values.
     */
    private boolean deleteRequested = false;
    /**
     * Supplies the TaskEditor for a row id or a sync id, so every write of this task goes into
     * that store's batch.
     */
    private EntityStore editors;
    private boolean loaded = false;
    private boolean pending = false;
    /**
     * A non-empty value marks this task as an instance of a recurring task (see isConfirmed) and
     * is the master's sync id.
     */
    private String originalSyncId;
    /**
     * Time of the instance within its series; together with originalSyncId it forms the instance
     * key, so it must be set whenever originalSyncId is non-empty.
     */
    private Time recurrenceTime = null;


    /**
     * Reads the sync columns and all value columns of the cursor's current row, so the cursor must
     * already be positioned.
     */
    public Task(Cursor c, EntityStore editors)
    {
        this.editors = editors;
        loadMeta(c);
        Log2.verbose("org.dmfs.tasks.Task", "load task data from cursor: " + syncId);
    }


    /**
     * Builds a task that has no provider row yet: rowId stays -1, so its first commit inserts, and
     * parseFrom marks it changed.
     */
    public Task(Property e, EntityStore editors) throws IOException, DataException, IncompatibleEntitySourceException,
        InvalidNodeMapException, InvalidEncodingException, TreeBuilderException
    {
        if (!(e instanceof OrganizerProperty))
        {
            throw new IOException("incompatible syncClass");
        }
        syncState = 6;
        syncId = e.getRawValue();
        syncVersion = e.getValue();
        this.editors = editors;
        parseFrom(e);
        Log2.verbose("org.dmfs.tasks.Task", "load taskdata from entity: " + syncId);
        return;
    }


    private void addInt(String key, int value)
    {
        entries.add(new NumberedProperty(key, value));
    }


    private void addTime(String key, Time time)
    {
        entries.add(new SyncTimeValue(key, time));
    }


    @SuppressWarnings("rawtypes")
    private void addList(String key, List list)
    {
        entries.add(new SyncTimeListValue(key, list));
    }


    private void addText(String key, String value)
    {
        entries.add(new StringProperty(key, value));
    }


    @Override
    public final String getValue()
    {
        return syncVersion;
    }


    /**
     * Reads the sync bookkeeping columns before loadChild, because loadChild restores the
     * recurrence time only when originalSyncId is already set.
     */
    @Override
    public final void loadMeta(Cursor c)
    {
        rowId = c.getLong(c.getColumnIndex("_id"));
        syncId = c.getString(c.getColumnIndex("_sync_id"));
        syncVersion = c.getString(c.getColumnIndex("sync_version"));
        boolean deleted = c.getInt(c.getColumnIndex("_deleted")) != 0;
        boolean dirty = c.getInt(c.getColumnIndex("_dirty")) != 0;
        dirty = deleted ? false : dirty;
        originalSyncId = c.getString(c.getColumnIndex("original_instance_sync_id"));
        // an instance of a recurring task is identified by the sync id of its master
        if (!TextUtils.isEmpty(originalSyncId))
        {
            syncId = originalSyncId;
        }
        // Trace: a deleted row gets 4 whatever its other flags; a live row with no sync id gets 2;
        // a dirty row with an id gets 3; any other row gets 1. For an instance, the sync id tested
        // here is the master's.
        syncState = deleted ? 4 : (TextUtils.isEmpty(syncId)) ? 2 : (dirty) ? 3 : 1;
        // loadChild only appends, so each call of loadMeta adds another full set of entries to
        // this task.
        loadChild(c);
        loaded = true;
        Log2.verbose("org.dmfs.tasks.Task", "load task " + rowId + ": " + syncId + " - " + syncVersion + " - "
            + deleted + " - " + dirty + " - " + syncState);
        return;
    }


    /**
     * Does nothing when the version is unchanged. Otherwise it stores the new id and version and,
     * if a row exists, queues an update that also clears _dirty (TaskEditor.update sets it to 0).
     */
    @Override
    public final void updateSync(String newId, String newVersion) throws IOException
    {
        if (!TextUtils.equals(this.syncVersion, newVersion))
        {
            syncVersion = newVersion;
            syncId = newId;
            if (rowId != -1)
            {
                TaskEditor ae = editors.getEntity(rowId);
                // For an instance, TaskEditor writes the id into original_instance_sync_id instead
                // of _sync_id.
                ae.update(syncId, syncVersion, this.isConfirmed());
                ae.apply();
            }
        }
        return;
    }


    @Override
    public final void preload(@SuppressWarnings("rawtypes") List tz)
    {
    }


    /**
     * Replaces this task's values with those of another OrganizerProperty, which must also be an
     * EntitySource because of the cast below, and marks the task changed.
     */
    @Override
    public final void parseFrom(Property e) throws IOException, DataException, IncompatibleEntitySourceException,
        InvalidNodeMapException, InvalidEncodingException, TreeBuilderException
    {
        if (!(e instanceof OrganizerProperty))
        {
            throw new IOException("incompatible syncclass");
        }

        OrganizerProperty other = (OrganizerProperty) e;

        syncVersion = other.getValue();
        syncId = other.getRawValue();
        loaded = true;
        changed = true;
        // An instance source supplies its master sync id through getMailto; a non-instance source
        // leaves originalSyncId as it was.
        if (other.isConfirmed())
        {
            originalSyncId = other.getMailto();
        }
        Property[] foreignEntries = ((EntitySource) e).getEntities();
        // Entries are replaced, so values the property no longer carries are not written again.
        entries.clear();
        for (Property pe : foreignEntries)
        {
            // addEntity converts and appends the property; a property of an unhandled type returns
            // null and is dropped.
            Property entry = addEntity(pe);
            // Captured here so getRawValue and getSyncKey can build the instance key before commit
            // runs.
            if (entry instanceof SyncTimeValue
                && "org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(((SyncTimeValue) entry).value))
            {
                recurrenceTime = ((SyncTimeValue) entry).time;
            }
        }
        return;
    }


    /**
     * True only for 0 and 2. For example, 3 & 2 is 2, which differs from 3, so 3 is not supported.
     */
    @Override
    public final boolean supports(int specificationId)
    {
        return (specificationId & 2) == specificationId;
    }


    /**
     * Returns true when an operation was queued and false when nothing changed. Values are written
     * from the entries, and a field with no entry is written as null or its default.
     */
    @Override
    public final boolean commit(EntitySink sink) throws IOException
    {
        Log2.verbose("org.dmfs.tasks.Task", "committing " + syncId);
        Time start = null;
        Time due = null;
        Time completed = null;
        Time created = null;
        Time modified = null;
        String title = null;
        String description = null;
        String location = null;
        String exDates = null;
        String rDates = null;
        String duration = null;
        String timeZone = null;
        String rrule = null;
        String organizer = null;
        Integer privacy = Tasks.nullInteger;
        int status = 0;
        int priority = 0;
        Integer percentComplete = null;
        boolean allDay = false;
        if (!deleteRequested)
        {
            // Collects each field's value by its key string; if two entries share a key, the later
            // one wins.
            for (Property event : entries)
            {
                if (event instanceof StringProperty)
                {
                    StringProperty eventString = ((StringProperty) event);
                    // An entry changed since the last commit marks the whole task changed; the
                    // flag is reset so the next commit does not rewrite it.
                    changed |= eventString.copied;
                    eventString.copied = false;
                    if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(eventString.value))
                    {
                        description = eventString.text;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(eventString.value))
                    {
                        title = eventString.text;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(eventString.value))
                    {
                        location = eventString.text;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(eventString.value))
                    {
                        duration = eventString.text;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(eventString.value))
                    {
                        timeZone = eventString.text;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(eventString.value))
                    {
                        rrule = eventString.text;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(eventString.value))
                    {
                        organizer = eventString.text;
                    }
                }
                else if (event instanceof SyncTimeListValue)
                {
                    SyncTimeListValue sthevent = (SyncTimeListValue) event;
                    changed |= sthevent.copied;
                    sthevent.copied = false;
                    if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(sthevent.value))
                    {
                        // Exception and extra dates are stored as one UTC-serialized string per
                        // column.
                        exDates = DateTimeListEntity.serialize(sthevent.list, "UTC");
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(sthevent.value))
                    {
                        rDates = DateTimeListEntity.serialize(sthevent.list, "UTC");
                    }
                }
                else if (event instanceof SyncTimeValue)
                {
                    SyncTimeValue eventTime = (SyncTimeValue) event;
                    changed |= eventTime.copied;
                    eventTime.copied = false;
                    if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(eventTime.value))
                    {
                        start = eventTime.time;
                        // The task is all-day if either its start or its due time is all-day.
                        allDay |= start.allDay;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE".equals(eventTime.value))
                    {
                        due = eventTime.time;
                        allDay |= due.allDay;
                    }
                    if ("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED".equals(eventTime.value))
                    {
                        created = eventTime.time;
                    }
                    if ("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED".equals(eventTime.value))
                    {
                        completed = eventTime.time;
                    }
                    if ("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED".equals(eventTime.value))
                    {
                        modified = eventTime.time;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(eventTime.value))
                    {
                        // Refreshes the instance time from the entries, so a changed RECURRENCE_ID
                        // entry also changes the key written below.
                        recurrenceTime = eventTime.time;
                    }
                }
                else if (event instanceof SyncBoolValue)
                {
                    // Boolean entries only count toward change detection; no column is written
                    // from them.
                    SyncBoolValue eventBool = (SyncBoolValue) event;
                    changed |= eventBool.copied;
                    eventBool.copied = false;
                }
                else if (event instanceof NumberedProperty)
                {
                    NumberedProperty eventNum = (NumberedProperty) event;
                    changed |= eventNum.copied;
                    eventNum.copied = false;

                    // With no entry, privacy stays Tasks.nullInteger, status and priority stay 0,
                    // and percentComplete stays null.
                    if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(eventNum.value))
                    {
                        privacy = eventNum.number;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(eventNum.value))
                    {
                        status = eventNum.number;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY".equals(eventNum.value))
                    {
                        priority = eventNum.number;
                    }
                    else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE".equals(eventNum.value))
                    {
                        percentComplete = eventNum.number;
                    }
                }

            }
            TaskEditor ae = null;
            if (this.deleteRequested)
            {
                ae = editors.getEntity(rowId);
                ae.delete();
                ae.apply();
                changed = false;
                deleteRequested = false;
                return true;
            }
            else if (changed)
            {
                ContentProviderOperation.Builder builder = null;
                // A known row is updated by id; otherwise the editor is fetched by sync id and a
                // new row is inserted.
                if (rowId != -1)
                {
                    ae = editors.getEntity(rowId);
                    // Instance rows pass the master id, which TaskEditor writes into
                    // original_instance_sync_id.
                    builder =
                        ae.update((isConfirmed()) ? originalSyncId : syncId, syncVersion,
                            isConfirmed());
                }
                else
                {
                    ae = editors.getEntity(syncId);
                    builder = ae.insert((isConfirmed()) ? originalSyncId : syncId, syncVersion,
                        isConfirmed());

                }

                // Times are stored as epoch milliseconds; an absent time clears the column.
                builder.withValue("dtstart", start == null ? null : start.toMillis(false));
                // due is written only when there is no duration, so an update that carries a
                // duration leaves the stored due value untouched.
                if (duration == null)
                {
                    builder.withValue("due", due == null ? null : due.toMillis(false));
                }
                if (duration != null)
                {
                    // The duration is parsed and written in the form Duration.toString gives; if
                    // parsing fails, neither duration nor due is written.
                    Duration parsedDuration = new Duration();
                    try
                    {
                        parsedDuration.parse(duration);
                        builder.withValue("duration", parsedDuration.toString());
                        Log2.verbose("org.dmfs.tasks.Task", "writing duration " + parsedDuration.toString());
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }
                builder.withValue("created", created == null ? null : created.toMillis(false));
                builder.withValue("completed", completed == null ? null : completed.toMillis(false));
                builder.withValue("last_modified", modified == null ? null : modified.toMillis(false));
                builder.withValue("title", title);
                builder.withValue("description", description);
                builder.withValue("rrule", rrule);
                builder.withValue("rdate", rDates);
                // Stored as 1 or 0 from the all-day flag combined above.
                builder.withValue("is_allday", allDay ? 1 : 0);
                Log2.verbose("org.dmfs.tasks.Task", "committing tz " + timeZone);
                builder.withValue("tz", timeZone);
                builder.withValue("location", location);
                // The class column takes the privacy value.
                builder.withValue("class", privacy);
                builder.withValue("priority", priority);
                builder.withValue("percent_complete", percentComplete);
                builder.withValue("status", status);
                Log2.verbose("org.dmfs.tasks.Task", "storing organizer " + organizer);
                builder.withValue("organizer", organizer);
                builder.withValue("exdate", exDates);
                if (isConfirmed())
                {
                    // Needs recurrenceTime, which only a RECURRENCE_ID entry or a restored
                    // original_instance_time sets. original_instance_allday follows its all-day
                    // flag.
                    builder.withValue("original_instance_time", recurrenceTime.toMillis(false));
                    builder.withValue("original_instance_allday", recurrenceTime.allDay ? 1 : 0);
                }
                // Queues the built operation in the editor's batch; the provider is not touched
                // until that batch runs.
                ae.apply();
                changed = false;
                return true;
            }
            else
            {
                // Nothing changed, so nothing was queued.
                return false;
            }
        }
        else
        {
            // Delete path: the row is removed by its id. Without an id or back reference,
            // TaskEditor.delete throws IOException. rowId is reset so a later commit would insert
            // again.
            TaskEditor ae = null;
            ae = editors.getEntity(rowId);
            ae.delete();
            ae.apply();
            changed = false;
            deleteRequested = false;
            rowId = -1;
            return true;
        }
    }


    /**
     * Only flags the task; the next commit performs the delete.
     */
    public final void markForDeletion()
    {
        this.deleteRequested = true;
        Log2.verbose("org.dmfs.tasks.Task", "removing event " + this.getRawValue());
    }


    /**
     * Adds one entry per value column of the current row. Times are read as epoch milliseconds,
     * and a null or non-numeric time column makes Long.parseLong throw, so that time gets no
     * entry.
     */
    @Override
    public final void loadChild(Cursor c)
    {
        SyncTimeValue start;
        SyncTimeValue due = null;
        SyncTimeValue completed = null;
        SyncTimeValue created = null;
        SyncTimeValue modified = null;
        // The stored zone id is passed through TimeZoneMapper. A TIMEZONE entry is added even when
        // the result is null, so commit then writes a null tz.
        String timeZone = TimeZoneMapper.map(c.getString(c.getColumnIndex("tz")));
        StringProperty tz = new StringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timeZone);
        entries.add(tz);
        try
        {
            String d = c.getString(c.getColumnIndex("dtstart"));
            // Times are first set in UTC and converted to the task's zone further down, once
            // is_allday is known.
            Time dt = new Time("UTC");
            dt.set(Long.parseLong(d));
            start = new SyncTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:START", dt);
            entries.add(start);
        }
        catch (NumberFormatException e)
        {
            start = null;
        }
        try
        {
            String d = c.getString(c.getColumnIndex("due"));
            Time dt = new Time("UTC");
            dt.set(Long.parseLong(d));
            due = new SyncTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE", dt);
            entries.add(due);
        }
        catch (NumberFormatException e)
        {

        }
        try
        {
            String d = c.getString(c.getColumnIndex("completed"));
            Time dt = new Time("UTC");
            dt.set(Long.parseLong(d));
            completed = new SyncTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED", dt);
            entries.add(completed);
        }
        catch (NumberFormatException e)
        {

        }
        try
        {
            String d = c.getString(c.getColumnIndex("created"));
            Time dt = new Time("UTC");
            dt.set(Long.parseLong(d));
            created = new SyncTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED", dt);
            entries.add(created);
        }
        catch (NumberFormatException e)
        {

        }
        try
        {
            String d = c.getString(c.getColumnIndex("last_modified"));
            Time dt = new Time("UTC");
            dt.set(Long.parseLong(d));
            modified = new SyncTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED", dt);
            entries.add(modified);
        }
        catch (NumberFormatException e)
        {

        }
        // Text and date-list entries are added even for null columns, so commit writes them back
        // unchanged.
        entries.add(new StringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION",
            c.getString(c.getColumnIndex("duration"))));
        entries.add(new StringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION",
            c.getString(c.getColumnIndex("description"))));
        entries.add(new StringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE",
            c.getString(c.getColumnIndex("title"))));
        entries.add(new StringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER",
            c.getString(c.getColumnIndex("organizer"))));
        entries.add(new SyncTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE",
            DateTimeListEntity.parse(c.getString(c.getColumnIndex("rdate")), "UTC")));
        entries.add(new StringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE",
            c.getString(c.getColumnIndex("rrule"))));
        entries.add(new StringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION",
            c.getString(c.getColumnIndex("location"))));
        entries.add(new SyncTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE",
            DateTimeListEntity.parse(c.getString(c.getColumnIndex("exdate")), "UTC")));
        // Numeric columns are added only when not null, so commit falls back to its defaults for
        // them.
        if (!c.isNull(c.getColumnIndex("class")))
        {
            int priv = c.getInt(c.getColumnIndex("class"));
            Log2.verbose("org.dmfs.tasks.Task", "loaded privacy from db: " + priv);
            entries.add(new NumberedProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", priv));
        }
        if (!c.isNull(c.getColumnIndex("priority")))
        {
            int prio = c.getInt(c.getColumnIndex("priority"));
            Log2.verbose("org.dmfs.tasks.Task", "loaded prio from db: " + prio);
            entries.add(new NumberedProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY", prio));
        }
        if (!c.isNull(c.getColumnIndex("percent_complete")))
        {
            int p = c.getInt(c.getColumnIndex("percent_complete"));
            Log2.verbose("org.dmfs.tasks.Task", "loaded pc from db: " + p);
            entries.add(new NumberedProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE", p));
        }
        if (!c.isNull(c.getColumnIndex("status")))
        {
            int p = c.getInt(c.getColumnIndex("status"));
            Log2.verbose("org.dmfs.tasks.Task", "loaded status from db: " + p);
            entries.add(new NumberedProperty("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", p));
        }
        try
        {
            boolean allDay = c.getInt(c.getColumnIndex("is_allday")) != 0;
            if (allDay)
            {
                // All-day times keep their UTC setting and only get the all-day flag.
                if (start != null)
                {
                    start.time.allDay = true;
                }
                if (due != null)
                {
                    due.time.allDay = true;
                }
            }
            // Timed start and due are moved into the task's zone; switchTimezone keeps the instant
            // and changes only the local fields.
            if (timeZone != null && !allDay)
            {
                if (start != null)
                {
                    start.time.switchTimezone(timeZone);
                }
                if (due != null)
                {
                    due.time.switchTimezone(timeZone);
                }
            }
            // restore recurrence
            int recIdIdx = c.getColumnIndex("original_instance_time");
            // Restored only for instance rows. The recurrence time becomes a RECURRENCE_ID entry
            // and recurrenceTime, which getRawValue needs for the key.
            if (!c.isNull(recIdIdx) && originalSyncId != null)
            {
                recurrenceTime = new Time("UTC");
                recurrenceTime.set(Long.parseLong(c.getString(recIdIdx)));
                int recAlldayIdx = c.getColumnIndex("original_instance_allday");
                // The instance's own all-day flag comes from original_instance_allday, not from
                // is_allday.
                recurrenceTime.allDay = c.getInt(recAlldayIdx) != 0;
                Log2.verbose("org.dmfs.tasks.Task", "orig " + c.getString(recAlldayIdx) + " allday " + allDay
                    + " origallday " + recurrenceTime.allDay);
                entries.add(new SyncTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID",
                    recurrenceTime));
            }
            else if (!c.isNull(recIdIdx) && c.getLong(recIdIdx) == 0)
            {
                // A zero instance time is only logged, and only when the row has no master sync
                // id.
                Log2.verbose("org.dmfs.tasks.Task", "originalInstanceTime with value 0 detected! Tasks is: '"
                    + c.getString(c.getColumnIndex("title")) + "'");
            }
        }
        catch (NumberFormatException e)
        {
        }
    }


    /**
     * True for 0, 1, 4 and 5. For example, 3 & 5 is 1, which differs from 3, so 3 fails.
     */
    @Override
    public final boolean matchesMask(int bitMask)
    {
        return (bitMask & 5) == bitMask;
    }


    /**
     * Only a row in state 1 (not deleted, has a sync id, not dirty) with the same key and the same
     * version counts as equal.
     */
    @Override
    public final boolean isEqualTo(Property p)
    {
        return syncState == 1 && isCompatibleWith(p)
            && TextUtils.equals(this.syncVersion, ((OrganizerProperty) p).getValue());
    }


    /**
     * Matches on the key from getRawValue: the sync id, or for an instance the master id joined to
     * the instance time.
     */
    @Override
    public final boolean isCompatibleWith(Property p)
    {
        return (p instanceof OrganizerProperty)
            && TextUtils.equals(this.getRawValue(), ((OrganizerProperty) p).getRawValue());
    }


    @Override
    public final Property[] getEntities()
    {
        // Returns an array, so callers that change it do not change the entry list itself.
        return entries.toArray(new Property[entries.size()]);
    }


    @Override
    public final String getName()
    {
        return syncVersion;
    }


    /**
     * The instanceof checks run in this order, so a property that implements several interfaces is
     * stored as the first matching type.
     */
    @Override
    public final Property addEntity(Property e)
    {
        Property entry = null;
        if (e instanceof AllDayProperty)
        {
            entry = new SyncBoolValue(e);
            entries.add(entry);
        }
        else if (e instanceof TimeProperty)
        {
            entry = new SyncTimeValue(e);
            entries.add(entry);
        }
        else if (e instanceof ListProperty)
        {
            entry = new SyncTimeListValue(e);
            entries.add(entry);
        }
        else if (e instanceof TextValueProperty)
        {
            entry = new StringProperty(e);
            entries.add(entry);
        }
        else if (e instanceof SequenceProperty)
        {
            entry = new NumberedProperty(e);
            entries.add(entry);
        }
        return entry;
    }


    @Override
    public final String getRawValue()
    {
        // For an instance the key is originalSyncId, then "@", then the instance time in
        // milliseconds; for example, id abc at 1000 ms gives "abc@1000".
        if (isConfirmed())
        {
            Log2.verbose(
                "org.dmfs.tasks.Task",
                "Task Source " + originalSyncId + "@" + recurrenceTime.toMillis(false) + "     " + originalSyncId
                    + " " + recurrenceTime.year + "-" + recurrenceTime.month + "-" + recurrenceTime.monthDay + " "
                    + recurrenceTime.hour + ":" + recurrenceTime.minute + ":" + recurrenceTime.second);
            return originalSyncId + "@" + recurrenceTime.toMillis(false);
        }
        return syncId;
    }


    @Override
    public final Property findEntity(Property e)
    {
        // Returns the first entry compatible with the given one, or null when none is.
        for (Property entry : entries)
        {
            if (entry.isCompatibleWith(e))
            {
                return entry;
            }
        }
        return null;
    }


    @Override
    public final int getLength()
    {
        // The value returned is syncState.
        return syncState;
    }


    @Override
    public final void removeEntity(Property e)
    {
        if (entries.contains(e))
        {
            entries.remove(e);
        }
    }


    @Override
    public final boolean isValid()
    {
        return false;
    }


    @Override
    public final String getSyncKey()
    {
        // Builds the same key as getRawValue, without the logging.
        return isConfirmed() ? originalSyncId + "@" + recurrenceTime.toMillis(false) : syncId;
    }


    @Override
    public final boolean isConfirmed()
    {
        // An empty or null originalSyncId means the task is not an instance.
        return !TextUtils.isEmpty(originalSyncId);
    }


    @Override
    public final String getMailto()
    {
        // Returns the master sync id of an instance, or the stored value, which may be null or
        // empty, otherwise.
        return originalSyncId;
    }

}
