package org.dmfs.dialogtoolbox.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.dmfs.dialogtoolbox.ViewIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class MultiselectActivityTest
{
	private static Intent intent(boolean multiselect)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiselectActivity.class);
		intent.putStringArrayListExtra("names", new ArrayList<String>(Arrays.asList("Work", "Birthdays", "Holidays")));
		intent.putExtra("multiselect", multiselect);
		intent.putExtra("next", "Next");
		return intent;
	}


	@Test
	public void multiselectReturnsTheKeysOfTheCheckedNames()
	{
		MultiselectActivity activity = Robolectric.buildActivity(MultiselectActivity.class, intent(true)).setup().get();
		ListView list = (ListView) activity.findViewById(ViewIds.list);
		// the rows are sorted by name: Birthdays, Holidays, Work
		assertEquals("Birthdays", ((ListItemData) list.getItemAtPosition(0)).getName());
		list.setItemChecked(0, true);
		list.setItemChecked(2, true);

		activity.onNextClick(null);

		ShadowActivity shadow = Shadows.shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(Arrays.asList(1, 0), shadow.getResultIntent().getIntegerArrayListExtra("keys"));
	}


	@Test
	public void singleSelectReturnsTheKeyOfTheClickedName()
	{
		Intent intent = intent(false);
		intent.removeExtra("next");
		MultiselectActivity activity = Robolectric.buildActivity(MultiselectActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(ViewIds.list);

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

		ShadowActivity shadow = Shadows.shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(2, shadow.getResultIntent().getIntExtra("key", -1));
		assertNull(shadow.getResultIntent().getIntegerArrayListExtra("keys"));
	}


	@Test
	public void renamedNamesAreReturned()
	{
		Intent intent = intent(true);
		intent.putExtra("allowmodify", true);
		MultiselectActivity activity = Robolectric.buildActivity(MultiselectActivity.class, intent).setup().get();
		android.widget.EditText field = new android.widget.EditText(activity);
		field.setText("Family");
		// rename the row "Work" (sorted last) through the rename dialog's OK listener
		new RenameClickListener(activity, activity.adapter.getItem(2), field).onClick(null, 0);
		((ListView) activity.findViewById(ViewIds.list)).setItemChecked(0, true);

		activity.onNextClick(null);

		Intent result = Shadows.shadowOf(activity).getResultIntent();
		assertEquals(Arrays.asList("Family", "Birthdays", "Holidays"), result.getStringArrayListExtra("names"));
		assertEquals(true, result.getBooleanExtra("changed_color_or_name", false));
	}
}
