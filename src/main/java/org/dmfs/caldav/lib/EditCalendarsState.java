/*
 * Groups the calendar editing screen's list adapter, its background loader tasks and the loaded
 * calendar and task list records into one object of public fields.
 */
package org.dmfs.caldav.lib;

final class EditCalendarsState
{
    public CalendarListAdapter adapter;
    public CalendarSyncTask sharingLoader;
    public TaskSyncTask defaultsLoader;
    public CalDavLoadTask calDavTask;
    public WebCalLoadTask webCalTask;
    public org.dmfs.calendar.CalendarRecord[] providers;
    public org.dmfs.tasks.TaskListInfo[] taskLists;
    public ProviderLoadTask providerTask;
    public AccountInfoLoadTask accountInfoTask;
    final EditCalendarsActivity activity;


    /**
     * Adapter and providers start as null, as the remaining fields do by default.
     */
    EditCalendarsState(EditCalendarsActivity pActivity)
    {
        activity = pActivity;
        adapter = null;
        providers = null;
    }
}
