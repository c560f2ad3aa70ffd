/*
 * Holds one calendar row as final fields, built by CalendarStore.loadCalendars from positional
 * column reads. The sync-state string is parsed into a ServerCapabilities here, and the creating
 * store is kept.
 */
package org.dmfs.calendar;

public final class CalendarRecord
{
	public final long rowId;
	public final String syncId;
	public final String url;
	public final boolean syncEnabled;
	public final int color;
	public final String displayName;
	public final ServerCapabilities syncState;
	final CalendarStore store;


	CalendarRecord(CalendarStore store, long rowId, String syncId, String url, boolean syncEnabled, int color, String displayName, String syncState)
	{
		this.store = store;
		this.rowId = rowId;
		this.syncId = syncId;
		this.url = url;
		this.syncEnabled = syncEnabled;
		this.color = color;
		this.displayName = displayName;
		this.syncState = new ServerCapabilities(syncState);
	}
}
