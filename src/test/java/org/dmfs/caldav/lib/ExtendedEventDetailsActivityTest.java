package org.dmfs.caldav.lib;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.android.calendar.CalendarProvider;

import external.android.provider.Events;
import external.android.provider.ExtendedProperties;


/**
 * The attachments screen of an event.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtendedEventDetailsActivityTest
{
	@Test
	public void testListsAttachments() throws Exception
	{
		CalendarProvider.register();
		ContentValues event = new ContentValues();
		event.put("calendar_id", 1);
		event.put("title", "Meeting");
		Uri eventUri = RuntimeEnvironment.getApplication().getContentResolver().insert(Events.eventsUri, event);
		ContentValues attachment = new ContentValues();
		attachment.put("event_id", ContentUris.parseId(eventUri));
		attachment.put("name", "LinkedAttachment");
		attachment.put("value", "{\"url\":\"http://127.0.0.1/agenda.pdf\",\"filename\":\"agenda.pdf\",\"size\":\"2048\"}");
		RuntimeEnvironment.getApplication().getContentResolver().insert(ExtendedProperties.extendedPropertiesUri, attachment);

		ExtendedEventDetailsActivity activity = Robolectric.buildActivity(ExtendedEventDetailsActivity.class,
			new Intent(RuntimeEnvironment.getApplication(), ExtendedEventDetailsActivity.class).setData(eventUri)).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; ++i)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}

		assertEquals(1, list.getAdapter().getCount());
		View item = list.getAdapter().getView(0, null, list);
		assertEquals("agenda.pdf", ((TextView) item.findViewById(android.R.id.title)).getText().toString());
		assertEquals("2.0 k/MB", ((TextView) item.findViewById(android.R.id.text2)).getText().toString());
	}
}
