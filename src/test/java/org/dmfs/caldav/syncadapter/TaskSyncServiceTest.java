package org.dmfs.caldav.syncadapter;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * The task sync service hands its sync adapter to Android's sync manager.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSyncServiceTest
{
	@Test
	public void testBindReturnsSyncAdapter()
	{
		TaskSyncService service = Robolectric.setupService(TaskSyncService.class);
		assertNotNull(service.onBind(new Intent("android.content.SyncAdapter")));
	}
}
