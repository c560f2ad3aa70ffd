package org.dmfs.calendar;

import org.dmfs.contacts.BatchOperations;

/**
 * Access to stored calendar data. Queries pass their results to the given listener, consumer or
 * handler instead of returning them.
 */
public interface DataStore
{
	/**
	 * Find the property entry with the given id.
	 */
	public EventBuilder getEventBuilder(long id, BatchOperations batch);


	/**
	 * Query the events of a given source adapter.
	 * 
	 * @param sourceAdapterId
	 *            The id of the source adapter to query for.
	 * @param cursorlistener
	 *            The {@link CursorListener} that processes the result.
	 */
	public void queryEvents(long sourceAdapterId, CursorListener cursorlistener);


	/**
	 * Query the changed events of a given source adapter.
	 */
	public void queryChanges(long sourceAdapterId, CursorChangeListener cursorlistener);


	/**
	 * Queries the reminders of the event with the given id.
	 */
	public void queryReminders(long eventId, CursorHandler cursorHandler);


	public boolean loadAccount(String login, CursorConsumer cursorConsumer);


	public boolean refreshEvent(long id, CursorConsumer consumer);


	public boolean hasAccount(String account);


	public EventOperations getEventOperations(String rawEvent);


	public EventOperations getEventOperationsById(long id);


	public EventEditor getEventEditor(long id, BatchOperations batch);
}
