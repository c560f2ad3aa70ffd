/*
 * Lets the user review the calendars and task lists of one account in a multi-select list, rename,
 * recolor or delete them, and save the checked state when leaving. onCreate either takes back the
 * adapter, loaded data and running tasks from the retained state or starts up to four load tasks,
 * shows progress dialog 1 and hands the tasks to TaskGroupWatcher. When the group is done,
 * onTasksFinished merges remoteCalendars and remoteTasks into the adapter, drops unwanted entries
 * and writes those deletions in batches. Back and home both go through saveChanges, which starts
 * the sync tasks; failed, set by handleError, stops both merging and saving.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.dmfs.android.authenticator.AuthException;
import org.dmfs.android.colorpicker.ColorPickerActivity;
import org.dmfs.android.retentionmagic.FragmentActivity;
import org.dmfs.async.group.TaskGroupCallback;
import org.dmfs.async.group.TaskGroupWatcher;
import org.dmfs.bugNotifications.ErrorReportBuilder;
import org.dmfs.calendar.CalendarRecord;
import org.dmfs.calendar.CalendarStore;
import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.dav.resources.CalendarComponent;
import org.dmfs.dialogtoolbox.activities.TwoLineMultiSelectListItem;
import org.dmfs.log.Log2;
import org.dmfs.tasks.TaskEventWriter;
import org.dmfs.tasks.TaskListInfo;
import org.dmfs.webcal.WebCalResource;

public class EditCalendarsActivity extends FragmentActivity implements TaskGroupCallback
{
	private final static String TAG = "org.dmfs.caldav.lib.EditCalendarsActivity";

	/**
	 * Taken from the "account" intent extra; used to build stores and writers, to start the load
	 * tasks and for the password query.
	 */
	Account account;
	/**
	 * From the "loadremote" extra, true when absent; when false the CalDav and WebCal loads are
	 * skipped and onTasksFinished may build the adapter straight from remoteCalendars.
	 */
	private boolean loadRemote;
	ListView listView;


	final static int listItemType = TwoLineMultiSelectListItem.getLayoutId();

	/**
	 * Entries shown by listView; adapter positions are list positions, which updateCheckedState,
	 * saveChanges and the context menu depend on.
	 */
	CalendarListAdapter adapter = null;
	private final static int[] colorPalette = new int[] { 0xff000000, 0xff555555, 0xffaaaaaa, 0xffffffff, 0xff800000, 0xffff0000, 0xffff8080, 0xff008000, 0xff00ff00, 0xff80ff80,
			0xff000080, 0xff0000ff, 0xff8080ff, 0xff808000, 0xffffff00, 0xffffff80 };

	/**
	 * Adapter position whose color the picker is changing; retained so it survives the activity
	 * being recreated before onActivityResult arrives.
	 */
	@org.dmfs.android.retentionmagic.annotations.Retain
	private int mColorIndex;

	/**
	 * These tasks are handed over across configuration changes through EditCalendarsState and
	 * reattached in onCreate.
	 */
	CalDavLoadTask calendarQueryTask;
	WebCalLoadTask providerQueryTask;
	ProviderLoadTask todoLoadTask;
	AccountInfoLoadTask eventLoadTask;
	private CalendarSyncTask todoSyncTask;
	private TaskSyncTask eventSyncTask;

	/**
	 * Null until loaded; onTasksFinished merges only once each array needed by an enabled feature
	 * is non-null.
	 */
	CalendarRecord[] remoteCalendars = null;
	TaskListInfo[] remoteTasks = null;

	/**
	 * Set by onMutate and after a new color is picked.
	 */
	boolean changed = false;
	/**
	 * Set by handleError; once true, no merge, deletion or save happens.
	 */
	boolean failed = false;


	/**
	 * The path comes from syncId via URI.getPath; when syncId doesn't parse, for example because
	 * it contains a space, the whole syncId is used, and an opaque URI yields a null path.
	 */
	private CalendarEntry createItem(CalendarRecord calendar)
	{
		String path = calendar.syncId;
		try
		{
			URI uri = new URI(calendar.syncId);
			path = uri.getPath();
		}
		catch (URISyntaxException e)
		{
			// ignore
		}
		CalendarEntry details = new CalendarEntry(this, calendar.displayName, calendar.syncId, path, calendar.color, calendar.syncEnabled, null);
		return details;
	}


	/**
	 * Same as the CalendarRecord variant, using the task list's url and name.
	 */
	private CalendarEntry createItem(TaskListInfo calendar)
	{
		String path = calendar.url;
		try
		{
			URI uri = new URI(calendar.url);
			path = uri.getPath();
		}
		catch (URISyntaxException e)
		{
			// ignore
		}
		CalendarEntry details = new CalendarEntry(this, calendar.name, calendar.url, path, calendar.color, calendar.syncEnabled, null);
		return details;
	}


	/**
	 * Marks the calendar list as changed, so it is saved when the screen is left.
	 */
	void onMutate()
	{
		changed = true;
	}


	/**
	 * Handles a failed load task. Authentication errors lead to a password query, all other errors are reported.
	 */
	void handleError(Exception e)
	{
		// Closes the progress dialog shown in onCreate before either branch finishes the activity.
		removeDialog(1);
		failed = true;
		if (!(e instanceof UnauthorizedException) && !(e instanceof AuthException))
		{
			// HTML rendering is turned on only when the message contains "</", so a plain message
			// like "timeout" is shown as text.
			new ErrorReportBuilder(this, e).setHtmlEnabled(e.getMessage() != null && e.getMessage().contains("</")).setMessage(getString(SyncConstants.errorReportMessage, e.getMessage()))
					.showNotification(false);
			finish();
		}
		else
		{
			// ask the user for new credentials
			Intent intent = new Intent("org.dmfs.carddav.authenticator.QUERY_PASSWORD");
			intent.setClass(this, org.dmfs.caldav.authenticator.PasswordQueryActivity.class);
			intent.putExtra("account", account);
			intent.putExtra("icon", Drawables.appIcon);
			intent.putExtra("label", SyncConstants.passwordQueryLabel);
			// The account's authtoken_type user data becomes the intent's data URI; without it the
			// URI is "password:".
			String authTokenType = AccountManager.get(this).getUserData(account, "authtoken_type");
			intent.setData(Uri.parse(authTokenType == null ? "password:" : authTokenType));
			startActivity(intent);
			Log2.errorWithThrowable(TAG, "authentication error " + e.getMessage(), e);
			finish();
		}
	}


	/**
	 * Linear search over the adapter. Besides exact equality, an item URL whose first "caldav" or
	 * "webcal" is replaced by "http" may match, so an item starting with "caldavs:" matches the
	 * same URL starting with "https:". Returns null when nothing matches.
	 */
	private CalendarEntry findItemByUrl(String url)
	{
		for (int i = 0; i < adapter.getCount(); i++)
		{
			CalendarEntry item = adapter.getItem(i);
			String itemUrl = item.getUrl();
			if (itemUrl.equals(url)
					|| (itemUrl.startsWith("caldav") && url.equals(itemUrl.replaceFirst("caldav", "http")) || (itemUrl.startsWith("webcal") && url.equals(itemUrl.replaceFirst("webcal", "http")))))
			{
				return item;
			}
		}
		return null;
	}


	/**
	 * Checks each row whose entry is visible and not marked for deletion; it works by position, so
	 * it must run after any sort or removal.
	 */
	private void updateCheckedState()
	{
		int count = adapter.getCount();
		for (int i = 0; i < count; ++i)
		{
			CalendarEntry item = adapter.getItem(i);
			listView.setItemChecked(i, (item.isVisible() && !item.isMarkedForDeletion()));
		}
	}


	/**
	 * Copies each row's check state into its entry's visibility, then starts CalendarSyncTask when
	 * auto sync is on and TaskSyncTask when tasks are available, each given the whole adapter.
	 * Positions never checked read as false from the SparseBooleanArray.
	 */
	private void saveChanges()
	{
		if (!failed)
		{
			int count = adapter.getCount();

			SparseBooleanArray checkedItems = listView.getCheckedItemPositions();

			for (int i = 0; i < count; ++i)
			{
				CalendarEntry item = adapter.getItem(i);
				if (item.isVisible() != checkedItems.get(i))
				{
					item.setVisible(checkedItems.get(i));
				}
			}

			if (AuthenticatorActivity.isAutoSyncEnabled(EditCalendarsActivity.this))
			{
				todoSyncTask = new CalendarSyncTask(this, this, account);
				todoSyncTask.setActivity(this);
				todoSyncTask.execute(adapter);
			}

			if (AuthenticatorActivity.isTasksAvailable(EditCalendarsActivity.this))
			{
				eventSyncTask = new TaskSyncTask(this, this, account);
				eventSyncTask.setActivity(this);
				eventSyncTask.execute(adapter);
			}
		}
	}


	/**
	 * Invoked when the watched task group completes. The merge branch needs adapter non-null,
	 * failed false, remoteCalendars loaded if auto sync is on and remoteTasks loaded if tasks are
	 * available. For example, with auto sync off it merges with remoteCalendars still null.
	 */
	@Override
	public final void onTasksFinished()
	{
		if ((!AuthenticatorActivity.isAutoSyncEnabled(EditCalendarsActivity.this) || this.remoteCalendars != null) && (!AuthenticatorActivity.isTasksAvailable(EditCalendarsActivity.this) || this.remoteTasks != null)
				&& (adapter != null && !failed))
		{
			// merge the loaded calendars into the entries of the adapter

			if (this.remoteCalendars != null)
			{
				for (CalendarRecord calendar : this.remoteCalendars)
				{
					// try to find the provider entry by url
					CalendarEntry item = findItemByUrl(calendar.syncId);
					if (item != null)
					{
						// we got this one
						// checks remaining aspects
						item.revokeRead();
						// Remote values overwrite the entry, and resetChangeFlags afterwards keeps
						// these updates from counting as local edits.
						item.setRemoteId(Long.valueOf(calendar.rowId));

						// get visible state
						item.setVisible(calendar.syncEnabled);
						item.setColor(calendar.color);
						item.setDisplayName(calendar.displayName);
						item.resetChangeFlags();
					}
					else
					{
						Log2.info(TAG, "calendar " + calendar.displayName + " not found on server");
						// A record with no matching entry becomes a new entry with write granted.
						CalendarEntry details = createItem(calendar);
						details.grantWrite();
						details.setRemoteId(Long.valueOf(calendar.rowId));
						adapter.add(details);
					}
				}
			}
			if (this.remoteTasks != null)
			{
				for (TaskListInfo task : this.remoteTasks)
				{
					// try to find the provider entry by url
					CalendarEntry item = findItemByUrl(task.url);
					if (item != null)
					{
						// The task list id is stored with setSyncTimestamp and read back with
						// getSyncTimestamp when the list is deleted.
						item.setSyncTimestamp(Long.valueOf(task.id));
						// The entry is visible if the server enables sync, or if it was visible
						// with no local changes. A visible entry with local changes and sync
						// disabled on the server ends up hidden.
						item.setVisible(task.syncEnabled || (item.isVisible() && !item.hasLocalChanges()));
						item.revokeDelete();

						item.setColor(task.color);
						item.setDisplayName(task.name);
						item.resetChangeFlags();
					}
					else
					{
						Log2.info(TAG, "calendar " + task.name + " not found on server");
						CalendarEntry details = createItem(task);
						details.grantWrite();
						details.setSyncTimestamp(Long.valueOf(task.id));
						adapter.add(details);
					}
				}
			}

			// Random start index into colorTable; each colorless entry takes the next index,
			// wrapping around, so with 8 colors and a start of 7 the indices run 7, 0, 1.
			int nextColor = (int) (Math.random() * AuthenticatorActivity.colorTable.length);
			// A set, so an entry hit by several rules is deleted once. Removal waits until after
			// the index loop so positions don't shift under it.
			HashSet<CalendarEntry> toDelete = new HashSet<CalendarEntry>();
			// now check all calendars, collect the ones to delete
			// and set missing colors
			for (int i = 0; i < adapter.getCount(); ++i)
			{
				CalendarEntry provider = (CalendarEntry) adapter.getItem(i);

				// With auto sync off, entries that don't support VTODO are dropped; the next rule
				// drops entries without VEVENT when tasks are unavailable.
				if (!AuthenticatorActivity.isAutoSyncEnabled(EditCalendarsActivity.this) && !provider.supportsComponentType(CalendarComponent.VTODO))
				{
					// delete calendars if sync is not enabled anymore
					toDelete.add(provider);
				}

				if (!AuthenticatorActivity.isTasksAvailable(EditCalendarsActivity.this) && !provider.supportsComponentType(CalendarComponent.VEVENT))
				{
					// delete calendars which don't support events if tasks are not enabled
					toDelete.add(provider);
				}

				if (provider.isMarkedForDeletion() == true)
				{
					// delete calendars which are marked for deletion
					toDelete.add(provider);
				}

				// getPriority is the value that case 5 of the context menu restores as the
				// original color, so only type 1 entries lacking it get a color from the table.
				if (provider.getPriority() == null)
				{
					if (provider.getType() == 1)
					{
						provider.setColor(AuthenticatorActivity.colorTable[nextColor++]);
						nextColor %= AuthenticatorActivity.colorTable.length;
					}
				}
			}

			// storage access happens in batches

			CalendarStore store = new CalendarStore(this, account.name, account.type);
			TaskEventWriter taskWriter = new TaskEventWriter(this, account.name, account.type);
			for (CalendarEntry e : toDelete)
			{
				adapter.remove(e);

				if (e.getRemoteId() != null && !failed)
				{
					store.deleteEvent(e.getRemoteId());
				}
				if (e.getSyncTimestamp() != null && !failed)
				{
					taskWriter.deleteTaskList(e.getSyncTimestamp());
				}
			}

			// Queued deletions are written once for each store after the loop.
			store.flushBatches();
			taskWriter.commit();

			adapter.notifyDataSetChanged();
			// Sorting reorders rows, so updateCheckedState has to follow it.
			adapter.sort(new CalendarNameComparator(this));

			updateCheckedState();
		}
		else if (this.remoteCalendars != null && adapter == null && !loadRemote)
		{
			// Reached when remote loading was off: the list is built from remoteCalendars alone
			// and sorted by CalendarTitleComparator.
			adapter = new CalendarListAdapter(this, this, new ArrayList<CalendarEntry>());
			listView.setAdapter(adapter);

			for (CalendarRecord calendar : this.remoteCalendars)
			{
				CalendarEntry details = createItem(calendar);
				details.revokeRead();
				details.setRemoteId(calendar.rowId);
				adapter.add(details);
			}

			adapter.notifyDataSetChanged();
			adapter.sort(new CalendarTitleComparator(this));
			updateCheckedState();
		}

		// The progress dialog is removed on every path, even when neither branch ran.
		removeDialog(1);

	}


	@Override
	public final Object onRetainCustomNonConfigurationInstance()
	{
		EditCalendarsState state = new EditCalendarsState(this);
		state.adapter = adapter;
		state.providers = remoteCalendars;
		state.taskLists = remoteTasks;
		state.calDavTask = calendarQueryTask;
		state.webCalTask = providerQueryTask;
		state.providerTask = todoLoadTask;
		state.accountInfoTask = eventLoadTask;
		state.sharingLoader = todoSyncTask;
		state.defaultsLoader = eventSyncTask;

		// detach all tasks
		if (calendarQueryTask != null)
		{
			calendarQueryTask.detach();
		}
		if (providerQueryTask != null)
		{
			providerQueryTask.detach();
		}
		if (todoLoadTask != null)
		{
			todoLoadTask.detach();
		}
		if (eventLoadTask != null)
		{
			eventLoadTask.detach();
		}
		if (todoSyncTask != null)
		{
			todoSyncTask.clearActivity();
		}
		if (eventSyncTask != null)
		{
			eventSyncTask.clearActivity();
		}

		return state;
	}


	/**
	 * Only the color picker result is handled; the color goes to the entry at mColorIndex.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case ColorPickerActivity.REQUEST_CODE:
					Integer newColor = ColorPickerActivity.getPickedColor(data);
					CalendarEntry item = adapter.getItem(mColorIndex);
					if (item != null && newColor != null)
					{
						// ORing with 0xff000000 sets the alpha byte, e.g. 0x00336699 becomes
						// 0xff336699.
						item.setColor(newColor | 0xff000000); // force alpha to 255
						adapter.notifyDataSetChanged();
						changed = true;
					}
					break;
			}
		}
	}


	@Override
	public void onBackPressed()
	{
		// the save task sets the result and finishes, as after home
		saveChanges();
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Ids 2 to 6 are the menu items handled here; all others return false.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId())
		{
			case 2:
			{
				// rename
				int position = menuInfo.position;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				CalendarEntry calendar = adapter.getItem(position);
				builder.setTitle(getString(SyncConstants.renameCalendarTitle));
				final EditText editBox = new EditText(this);
				editBox.setText(calendar.getDisplayName());
				builder.setView(editBox);
				// rename pressed
				builder.setPositiveButton(android.R.string.ok, new RenameCalendarClickListener(this, calendar, editBox));
				builder.setNegativeButton(android.R.string.cancel, new DismissClickListener(this));

				builder.show();
				return true;
			}
			case 3:
			{
				// change color
				int position = menuInfo.position;
				// The picker's result arrives later in onActivityResult, so setting mColorIndex
				// right after starting the picker is early enough.
				ColorPickerActivity.start(this);
				mColorIndex = position;
				return true;
			}
			case 4:
			{
				// Restore original name
				CalendarEntry details = adapter.getItem(menuInfo.position);
				// The owner name serves as the original name.
				details.setDisplayName(details.getOwnerName());
				adapter.notifyDataSetChanged();
				return true;
			}
			case 5:
			{
				// Restore original color
				CalendarEntry details = adapter.getItem(menuInfo.position);
				details.setColor(details.getPriority().intValue());
				adapter.notifyDataSetChanged();
				return true;
			}
			case 6:
			{
				// delete webcal calendar
				CalendarEntry details = adapter.getItem(menuInfo.position);
				// Only unmanaged WebCalResource entries are deleted. Deletion covers the resource,
				// its events if it has a remote id and supports VEVENT, and its task list if it
				// has a sync timestamp and supports VTODO, each written at once.
				if (details.resource instanceof WebCalResource && !((WebCalResource) details.resource).isManaged())
				{
					((WebCalResource) details.resource).delete(this);
					if (details.supportsComponentType(CalendarComponent.VEVENT) && details.getRemoteId() != null)
					{
						CalendarStore store = new CalendarStore(EditCalendarsActivity.this, account.name, account.type);
						store.deleteEvent(details.getRemoteId());
						store.flushBatches();
					}
					if (details.supportsComponentType(CalendarComponent.VTODO) && details.getSyncTimestamp() != null)
					{
						TaskEventWriter taskWriter = new TaskEventWriter(EditCalendarsActivity.this, account.name, account.type);
						taskWriter.deleteTaskList(details.getSyncTimestamp());
						taskWriter.commit();
					}
					// Shifts check states up one row before the removal so they stay with their
					// entries; removing row 2 of 5 gives rows 2 and 3 the states of rows 3 and 4.
					for (int i = menuInfo.position; i < adapter.getCount() - 1; ++i)
					{
						listView.setItemChecked(i, listView.isItemChecked(i + 1));
					}
					adapter.remove(details);
				}
			}
				// Case 6 returns false whether or not it deleted anything.
				return false;
			default:
				return false;
		}
	}


	@SuppressWarnings("unchecked")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(Layouts.editCalendars);

		Intent intent = getIntent();
		this.account = intent.getParcelableExtra("account");
		{
			// check if we should load the remote calendars
			this.loadRemote = intent.getBooleanExtra("loadremote", true);
		}

		// Non-null only after a configuration change, when onRetainCustomNonConfigurationInstance
		// handed over state.
		EditCalendarsState state = (EditCalendarsState) getLastCustomNonConfigurationInstance();

		listView = (ListView) findViewById(ViewIds.calendarList);

		// Load tasks to be watched as one group. Restored load tasks are reattached and watched
		// again, while sync tasks only get the activity back.
		List<AsyncTask> tasks = new ArrayList<AsyncTask>(4);

		if (state != null)
		{
			// retrieve data from the stored state
			adapter = state.adapter;
			listView.setAdapter(adapter);
			remoteCalendars = state.providers;
			remoteTasks = state.taskLists;
			calendarQueryTask = state.calDavTask;
			if (calendarQueryTask != null)
			{
				calendarQueryTask.attach(this);
				tasks.add(calendarQueryTask);
			}
			providerQueryTask = state.webCalTask;
			if (providerQueryTask != null)
			{
				providerQueryTask.attach(this);
				tasks.add(providerQueryTask);
			}
			todoLoadTask = state.providerTask;
			if (todoLoadTask != null)
			{
				todoLoadTask.attach(this);
				tasks.add(todoLoadTask);
			}
			eventLoadTask = state.accountInfoTask;
			if (eventLoadTask != null)
			{
				eventLoadTask.attach(this);
				tasks.add(eventLoadTask);
			}
			todoSyncTask = state.sharingLoader;
			if (todoSyncTask != null)
			{
				todoSyncTask.setActivity(this);
			}
			eventSyncTask = state.defaultsLoader;
			if (eventSyncTask != null)
			{
				eventSyncTask.setActivity(this);
			}
		}
		else
		{
			// nothing to restore, spawn the workers
			if (this.loadRemote && (ContentResolver.getIsSyncable(account, "com.android.calendar") != 0 || ContentResolver.getIsSyncable(account, "org.dmfs.tasks") != 0))
			{

				// Reached only with loadRemote set and the account syncable for the calendar or
				// tasks authority; getIsSyncable is negative when unknown, which also passes.
				calendarQueryTask = new CalDavLoadTask(this, this);
				calendarQueryTask.attach(this);
				// From API 11 on, plain execute runs tasks one after another, so the thread pool
				// executor lets the loads run in parallel.
				if (Build.VERSION.SDK_INT >= 11)
				{
					calendarQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account);
				}
				else
				{
					calendarQueryTask.execute(account);
				}
				providerQueryTask = new WebCalLoadTask(this, this);
				providerQueryTask.attach(this);
				if (Build.VERSION.SDK_INT >= 11)
				{
					providerQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account);
				}
				else
				{
					providerQueryTask.execute(account);
				}
				tasks.add(calendarQueryTask);
				tasks.add(providerQueryTask);
			}

			// Each further load runs only if its feature is enabled.
			if (AuthenticatorActivity.isAutoSyncEnabled(this))
			{
				todoLoadTask = new ProviderLoadTask(this, this);
				todoLoadTask.attach(this);
				if (Build.VERSION.SDK_INT >= 11)
				{
					todoLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account);
				}
				else
				{
					todoLoadTask.execute(account);
				}
				tasks.add(todoLoadTask);
			}

			if (AuthenticatorActivity.isTasksAvailable(this))
			{
				eventLoadTask = new AccountInfoLoadTask(this, this);
				eventLoadTask.attach(this);
				if (Build.VERSION.SDK_INT >= 11)
				{
					eventLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account);
				}
				else
				{
					eventLoadTask.execute(account);
				}
				tasks.add(eventLoadTask);
			}

		}
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

		listView.setOnCreateContextMenuListener(new CalendarContextMenuListener(this));

		// Progress dialog 1 stays up until onTasksFinished or handleError removes it.
		if (tasks.size() > 0)
		{
			// set up the progress dialog
			showDialog(1);
			// and start the tasks
			TaskGroupWatcher.watch(this, tasks.toArray(new AsyncTask[tasks.size()]));
		}

		if (Build.VERSION.SDK_INT >= 11)
		{
			// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which saves as
			// back does.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}


	/**
	 * Only id 1 yields a dialog, an indeterminate progress dialog the user can't cancel; other ids
	 * get null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog progressDialog = null;
		switch (id)
		{
			case 1:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(SyncConstants.loadingCalendarsMessage));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				break;
			default:
		}
		return progressDialog;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				saveChanges();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
