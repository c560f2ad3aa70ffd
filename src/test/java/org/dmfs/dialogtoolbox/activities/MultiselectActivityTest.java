/*
 * Drives MultiselectActivity under Robolectric with an intent that lists three names, the
 * multiselect flag and a "next" label. The list shows the rows sorted by name, while every key it
 * returns is an index into the "names" list as passed: Work 0, Birthdays 1, Holidays 2. The tests
 * select rows through the ListView or by clicking an item, finish with onNextClick and read the
 * result from the ShadowActivity. Renames go through RenameClickListener and colors through the
 * context menu and ColorPickerActivity, and some of them run across controller.recreate() to check
 * that the changes survive.
 */
package org.dmfs.dialogtoolbox.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.dmfs.android.colorpicker.ColorPickerActivity;
import org.dmfs.dialogtoolbox.ViewIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class MultiselectActivityTest
{
	/**
	 * The names are given unsorted, so a row's position in the list and its key differ.
	 */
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
		// Row 0 is Birthdays (key 1) and row 2 is Work (key 0).
		list.setItemChecked(0, true);
		list.setItemChecked(2, true);

		activity.onNextClick(null);

		ShadowActivity shadow = Shadows.shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The keys come back in row order: Birthdays first, then Work, giving [1, 0].
		assertEquals(Arrays.asList(1, 0), shadow.getResultIntent().getIntegerArrayListExtra("keys"));
	}


	@Test
	public void preselectedKeysStaySelected()
	{
		Intent intent = intent(true);
		// "Work", sorted last
		intent.putIntegerArrayListExtra("keys", new ArrayList<Integer>(Arrays.asList(0)));
		// Nothing is checked by hand here; the only key in the result comes from the preselection.
		MultiselectActivity activity = Robolectric.buildActivity(MultiselectActivity.class, intent).setup().get();

		activity.onNextClick(null);

		assertEquals(Arrays.asList(0), Shadows.shadowOf(activity).getResultIntent().getIntegerArrayListExtra("keys"));
	}


	@Test
	public void singleSelectReturnsTheKeyOfTheClickedName()
	{
		Intent intent = intent(false);
		// The single-select case is built without the "next" extra.
		intent.removeExtra("next");
		MultiselectActivity activity = Robolectric.buildActivity(MultiselectActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(ViewIds.list);

		// Position 1 of the sorted rows is Holidays, whose key is 2.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

		ShadowActivity shadow = Shadows.shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// Single select returns one int under "key" and leaves "keys" unset.
		assertEquals(2, shadow.getResultIntent().getIntExtra("key", -1));
		assertNull(shadow.getResultIntent().getIntegerArrayListExtra("keys"));
	}


	@Test
	public void renamedNamesAreReturned()
	{
		Intent intent = intent(true);
		// Renaming is only exercised with "allowmodify" set.
		intent.putExtra("allowmodify", true);
		MultiselectActivity activity = Robolectric.buildActivity(MultiselectActivity.class, intent).setup().get();
		android.widget.EditText field = new android.widget.EditText(activity);
		field.setText("Family");
		// rename the row "Work" (sorted last) through the rename dialog's OK listener
		new RenameClickListener(activity, activity.adapter.getItem(2), field).onClick(null, 0);
		((ListView) activity.findViewById(ViewIds.list)).setItemChecked(0, true);

		activity.onNextClick(null);

		Intent result = Shadows.shadowOf(activity).getResultIntent();
		// The names come back in the order they were passed in, with Work replaced by Family, and
		// the changed flag is set.
		assertEquals(Arrays.asList("Family", "Birthdays", "Holidays"), result.getStringArrayListExtra("names"));
		assertEquals(true, result.getBooleanExtra("changed_color_or_name", false));
	}


	@Test
	public void renamedNamesAreKeptWhenRecreated()
	{
		Intent intent = intent(true);
		intent.putExtra("allowmodify", true);
		ActivityController<MultiselectActivity> controller = Robolectric.buildActivity(MultiselectActivity.class, intent).setup();
		android.widget.EditText field = new android.widget.EditText(controller.get());
		field.setText("Family");
		new RenameClickListener(controller.get(), controller.get().adapter.getItem(2), field).onClick(null, 0);

		// The rename was made on the old instance, so the new one has to carry it over through
		// recreation.
		controller.recreate();
		MultiselectActivity activity = controller.get();
		((ListView) activity.findViewById(ViewIds.list)).setItemChecked(0, true);
		activity.onNextClick(null);

		Intent result = Shadows.shadowOf(activity).getResultIntent();
		assertEquals(Arrays.asList("Family", "Birthdays", "Holidays"), result.getStringArrayListExtra("names"));
		assertEquals(true, result.getBooleanExtra("changed_color_or_name", false));
	}


	@Test
	public void colorPickedAfterRecreationGoesToTheLongPressedItem()
	{
		Intent intent = intent(true);
		intent.putExtra("allowmodify", true);
		intent.putExtra("editcolor", true);
		// One color per name, in the same order as the names; all three start equal, so any change
		// shows up.
		intent.putIntegerArrayListExtra("colors", new ArrayList<Integer>(Arrays.asList(0xff000000, 0xff000000, 0xff000000)));
		ActivityController<MultiselectActivity> controller = Robolectric.buildActivity(MultiselectActivity.class, intent).setup();

		// "edit color" on the row "Work" (sorted last) opens the picker
		controller.get().onContextItemSelected(new RoboMenuItem(3)
		{
			// Reports position 2 and id 2 as the long-pressed row, which is Work in sorted order.
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return new AdapterView.AdapterContextMenuInfo(null, 2, 2);
			}
		});
		Intent picker = Shadows.shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(ColorPickerActivity.class.getName(), picker.getComponent().getClassName());

		// the user picks a color in the picker while the list is recreated
		controller.recreate();
		ColorPickerActivity colorPicker = Robolectric.buildActivity(ColorPickerActivity.class, picker).setup().get();
		ViewGroup swatches = (ViewGroup) ((ViewGroup) colorPicker.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) swatches.getChildAt(1)).getChildAt(1).performClick();
		MultiselectActivity activity = controller.get();
		// Hands the picker's result code and intent to the recreated activity, using the picker
		// intent as the request that was started.
		Shadows.shadowOf(activity).receiveResult(picker, Shadows.shadowOf(colorPicker).getResultCode(), Shadows.shadowOf(colorPicker).getResultIntent());
		((ListView) activity.findViewById(ViewIds.list)).setItemChecked(0, true);
		activity.onNextClick(null);

		// Only index 0 (Work) changes; the colors come back in the order of the names.
		assertEquals(Arrays.asList(0xffff0000, 0xff000000, 0xff000000), Shadows.shadowOf(activity).getResultIntent().getIntegerArrayListExtra("colors"));
	}
}
