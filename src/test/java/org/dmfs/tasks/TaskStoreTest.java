/*
 * Exercises TaskEventWriter and TaskEntitySource against the tasks provider registered under
 * Robolectric. Task lists are made and changed through the writer. Tasks are seeded as already
 * synced rows through sync-adapter URIs, then edited through plain URIs as a user's app would. The
 * source groups the list's tasks into containers keyed by sync id. Committing it writes server ids
 * and versions back, which the tests then read straight from the provider.
 */
package org.dmfs.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.properties.Property;
import org.dmfs.provider.tasks.TaskProvider;
import org.dmfs.sync.EntitySink;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import external.android.provider.Tasks;


/**
 * The local side of the task sync: task lists and tasks in the tasks provider (its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class TaskStoreTest
{
	/**
	 * Every writer and seeded row here belongs to this account name and type; a writer made for
	 * another name sees none of their lists.
	 */
	private final static String ACCOUNT = "user@example.com";
	private final static String TYPE = "org.dmfs.caldav.account";

	private ContentResolver resolver;
	private TaskEventWriter writer;


	@Before
	public void setUp()
	{
		TaskProvider.register();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		writer = new TaskEventWriter(RuntimeEnvironment.getApplication(), ACCOUNT, TYPE);
	}


	@Test
	public void insertedTaskListIsReadBack()
	{
		writer.insertTaskList("Work", "caldav://example.com/user/tasks/", 0xff00ff00, true);
		writer.commit();

		// As with every write here, the insert is read back only after commit.
		TaskListInfo[] lists = writer.getTaskLists();
		assertEquals(1, lists.length);
		assertEquals("Work", lists[0].name);
		assertEquals("caldav://example.com/user/tasks/", lists[0].url);
		assertEquals(0xff00ff00, lists[0].color);
		assertTrue(lists[0].syncEnabled);
		assertFalse(lists[0].dirty);
		assertNull(lists[0].syncToken);

		writer.setSyncToken(lists[0].id, "token-1");
		writer.setSyncEnabled(lists[0].id, false);
		writer.commit();
		assertEquals("token-1", writer.getTaskLists()[0].syncToken);
		assertFalse(writer.getTaskLists()[0].syncEnabled);
		// the lists of other accounts are not seen
		assertEquals(0, new TaskEventWriter(RuntimeEnvironment.getApplication(), "other", TYPE).getTaskLists().length);
	}


	/**
	 * Inserts a task as a finished sync would leave it, through a URI with the account and
	 * caller_is_syncadapter=true: sync id, quoted version, _dirty 0. Returns the row id parsed
	 * from the URI the insert gives back.
	 */
	private long syncedTask(long listId, String syncId, String title)
	{
		ContentValues values = new ContentValues();
		values.put("list_id", listId);
		values.put("_sync_id", syncId);
		values.put("sync_version", "\"1\"");
		values.put("title", title);
		values.put("_dirty", 0);
		Uri uri = Tasks.tasksUri.buildUpon().appendQueryParameter("account_name", ACCOUNT).appendQueryParameter("account_type", TYPE)
			.appendQueryParameter("caller_is_syncadapter", "true").build();
		return ContentUris.parseId(resolver.insert(uri, values));
	}


	@Test
	public void userChangesShowAsNewChangedAndDeletedTasks() throws Exception
	{
		writer.insertTaskList("Work", "caldav://example.com/user/tasks/", 0xff00ff00, true);
		writer.commit();
		long listId = writer.getTaskLists()[0].id;
		syncedTask(listId, "http://example.com/user/tasks/a.ics", "untouched");
		long changed = syncedTask(listId, "http://example.com/user/tasks/b.ics", "old title");
		long deleted = syncedTask(listId, "http://example.com/user/tasks/c.ics", "deleted");

		// what the user does in the tasks app
		ContentValues values = new ContentValues();
		values.put("title", "new title");
		// These three writes use the plain tasks URI with no sync-adapter flag, and afterwards the
		// list is expected to be dirty.
		resolver.update(ContentUris.withAppendedId(Tasks.tasksUri, changed), values, null, null);
		resolver.delete(ContentUris.withAppendedId(Tasks.tasksUri, deleted), null, null);
		values = new ContentValues();
		values.put("list_id", listId);
		values.put("title", "new task");
		resolver.insert(Tasks.tasksUri, values);
		assertTrue(writer.getTaskLists()[0].dirty);

		TaskEntitySource source = new TaskEntitySource(writer, listId);
		// Containers are keyed by raw value, the sync id; the new task has none yet, so it lands
		// under the null key, which HashMap accepts.
		Map<String, Property> byId = new HashMap<String, Property>();
		for (Property container : source.getEntities())
		{
			byId.put(container.getRawValue(), container);
		}
		// The deleted task still shows as a container of its own, so there are four. The expected
		// lengths differ by state: untouched 1, new 2, changed 3, deleted 4.
		assertEquals(4, byId.size());
		assertEquals(1, byId.get("http://example.com/user/tasks/a.ics").getLength());
		assertEquals(3, byId.get("http://example.com/user/tasks/b.ics").getLength());
		assertEquals(4, byId.get("http://example.com/user/tasks/c.ics").getLength());
		assertEquals(2, byId.get(null).getLength());

		// the new task got a resource on the server, the deleted one is gone from there
		((TaskContainer) byId.get(null)).updateSync("http://example.com/user/tasks/d.ics", "\"7\"");
		source.removeEntity(byId.get("http://example.com/user/tasks/c.ics"));
		source.commit(new EntitySink());

		// Ordered by _sync_id, the rows left are a.ics, b.ics and d.ics, so position 2 is the once
		// new task, now with the version set above and _dirty 0.
		Cursor cursor = resolver.query(Tasks.tasksUri, new String[] { "_sync_id", "sync_version", "_dirty" }, "list_id=?",
			new String[] { Long.toString(listId) }, "_sync_id");
		try
		{
			assertEquals(3, cursor.getCount());
			cursor.moveToPosition(2);
			assertEquals("http://example.com/user/tasks/d.ics", cursor.getString(0));
			assertEquals("\"7\"", cursor.getString(1));
			assertEquals(0, cursor.getInt(2));
		}
		finally
		{
			cursor.close();
		}
	}


	@Test
	public void aTaskContainerHoldsItsTaskAndEachInstanceOnce() throws Exception
	{
		writer.insertTaskList("Work", "caldav://example.com/user/tasks/", 0xff00ff00, true);
		writer.commit();
		long listId = writer.getTaskLists()[0].id;
		syncedTask(listId, "http://example.com/user/tasks/a.ics", "master");
		instance(listId, "http://example.com/user/tasks/a.ics");
		// an instance whose task is not here
		instance(listId, "http://example.com/user/tasks/b.ics");

		TaskEntitySource source = new TaskEntitySource(writer, listId);
		Map<String, Property> byId = new HashMap<String, Property>();
		for (Property container : source.getEntities())
		{
			byId.put(container.getRawValue(), container);
		}
		// The master's container holds the task and its instance, 2 entities; the container for
		// b.ics exists only through its instance and holds 1, still 1 when asked a second time.
		assertEquals(2, ((TaskContainer) byId.get("http://example.com/user/tasks/a.ics")).getEntities().length);
		TaskContainer onlyInstance = (TaskContainer) byId.get("http://example.com/user/tasks/b.ics");
		assertEquals(1, onlyInstance.getEntities().length);
		assertEquals(1, onlyInstance.getEntities().length);
	}


	/**
	 * Inserts an instance as a sync adapter: no sync id of its own, only original_instance_sync_id
	 * naming its master's sync id, plus a fixed original_instance_time.
	 */
	private void instance(long listId, String originalSyncId)
	{
		ContentValues values = new ContentValues();
		values.put("list_id", listId);
		values.put("original_instance_sync_id", originalSyncId);
		values.put("original_instance_time", 1704888000000L);
		values.put("sync_version", "\"1\"");
		values.put("title", "instance");
		values.put("_dirty", 0);
		Uri uri = Tasks.tasksUri.buildUpon().appendQueryParameter("account_name", ACCOUNT).appendQueryParameter("account_type", TYPE)
			.appendQueryParameter("caller_is_syncadapter", "true").build();
		resolver.insert(uri, values);
	}
}
