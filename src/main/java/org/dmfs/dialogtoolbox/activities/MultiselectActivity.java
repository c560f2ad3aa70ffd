package org.dmfs.dialogtoolbox.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.dmfs.android.colorpicker.ColorPickerActivity;
import org.dmfs.android.retentionmagic.FragmentActivity;
import org.dmfs.dialogtoolbox.ResourceIds;
import org.dmfs.dialogtoolbox.StringIds;
import org.dmfs.dialogtoolbox.ViewIds;

/**
 * Show a multiselect dialog. It allows to select items. Optionally allow to change names and colors of existing items.
 * 
 * 
 */
@SuppressWarnings("deprecation")
public class MultiselectActivity extends FragmentActivity
{

	private boolean multiselect;
	private ListView listView;

	/**
	 * These are the lists taken from the intent. ListItemData writes renames and color edits
	 * straight into them, so the "names" and "colors" extras of the result carry those edits.
	 */
	private ArrayList names;
	private ArrayList summaries;
	private ArrayList colors;

	final static int listItemLayoutId = ResourceIds.listItemLayout;
	final static int twoLineItemLayoutId = ResourceIds.twoLineItemLayout;

	/**
	 * The position of the last selected item.
	 */
	int selectedKey;

	/**
	 * Minimum number of checked items in multiselect mode. It is ignored when more are required
	 * than the list offers.
	 */
	private int minSelection;
	MultiselectAdapter adapter;
	private final ArrayList<ListItemData> items = new ArrayList<ListItemData>();

	/**
	 * Whether the next button is shown.
	 */
	boolean hasNextButton = false;

	boolean showColors;

	/**
	 * When the items may be renamed.
	 */
	boolean allowModify = false;

	/**
	 * When the color of the items may be changed.
	 */
	boolean editColor = false;

	/**
	 * Whether the name or the color was changed.
	 */
	boolean colorOrNameChanged = false;


	/**
	 * The palette colors.
	 */
	private final static int[] colorPalette = new int[] { 0xff000000, 0xff555555, 0xffaaaaaa, 0xffffffff, 0xff800000, 0xffff0000,
		0xffff8080, 0xff008000, 0xff00ff00, 0xff80ff80, 0xff000080, 0xff0000ff, 0xff8080ff, 0xff808000, 0xffffff00, 0xffffff80 };

	@org.dmfs.android.retentionmagic.annotations.Retain
	private int mColorIndex = -1;
	@org.dmfs.android.retentionmagic.annotations.Retain(permanent = true, key = "")
	private String mPaletteId = null;

	/**
	 * A listener for normal clicks in the list.
	 */
	AdapterView.OnItemClickListener itemClickListener = new MultiselectItemClickListener(this);

	/**
	 * A listener for long clicks in the list to open the rename dialog.
	 */
	AdapterView.OnItemLongClickListener itemLongClickListener = new MultiselectItemLongClickListener(this);


	/**
	 * Show a dialog to rename an item.
	 * 
	 * @param position
	 *            The position of the item.
	 */
	void showRenameDialog(int position)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		ListItemData listItem = adapter.getItem(position);

		dialog.setTitle(getString(StringIds.rename));

		final EditText editText = new EditText(this);

		editText.setText(listItem.getName());
		dialog.setView(editText);
		dialog.setPositiveButton(android.R.string.ok, new RenameClickListener(this, listItem, editText));
		dialog.setNegativeButton(android.R.string.cancel, new RenameCancelClickListener(this));

		dialog.show();
	}

	/**
	 * Finish the activity and deliver the result.
	 * 
	 * @param position
	 *            The position of the selected item.
	 */
	final void finishWithResult(int position)
	{
		Intent result = new Intent();

		if (multiselect)
		{
			ArrayList<Integer> selectedItems = new ArrayList<Integer>();
			SparseBooleanArray selectedItemPositions = listView.getCheckedItemPositions();
			int numItems = items.size();

			for (int i = 0; i < numItems; i++)
			{
				if (selectedItemPositions.get(i))
				{
					// Adapter positions change once the items are sorted by name, so report each
					// item's index in the original lists instead.
					selectedItems.add(adapter.getItem(i).position);
				}
			}

			// The check only applies when enough items exist. For example, minsel 3 with only 2
			// items accepts any selection, even none.
			if (selectedItems.size() < minSelection && minSelection <= numItems)
			{
				/*
				 * Fewer items than required are selected although enough items are offered, so don't finish yet.
				 */
				return;
			}

			result.putIntegerArrayListExtra("keys", selectedItems);
		}
		else
		{
			// The position is an adapter position, so it is mapped back to the original index.
			result.putExtra("key", adapter.getItem(position).position);
		}

		if (allowModify)
		{
			result.putStringArrayListExtra("names", names);
		}

		if (editColor)
		{
			result.putIntegerArrayListExtra("colors", colors);
		}

		result.putExtra("changed_color_or_name", colorOrNameChanged);

		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK && requestCode == ColorPickerActivity.REQUEST_CODE)
		{
			Integer color = ColorPickerActivity.getPickedColor(data);
			// mColorIndex is the adapter position that was long-pressed when the picker was
			// opened.
			ListItemData item = adapter.getItem(mColorIndex);

			if (item != null && color != null)
			{
				// Force full alpha so a stored color is always opaque.
				item.setColor(color | 0xff000000);
				adapter.notifyDataSetChanged();
			}
		}
	}

	// if the back button is pressed cancel the operation
	public void onBackClick(View v)
	{
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId())
		{
		// pop up the rename dialog
			case 2:
				showRenameDialog(info.position);
				return true;

			// pop up the color picker
			case 3:
				final int colorIndex = info.position;
				ColorPickerActivity.start(MultiselectActivity.this);
				// The picker's result arrives later in onActivityResult, which reads this index to
				// find the item to recolor.
				mColorIndex = colorIndex;
				return true;
		}

		return false;
	}

	@TargetApi(11)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(ResourceIds.multiselectLayout);

		final Intent intent = getIntent();

		String title = intent.getStringExtra("title");

		if (!TextUtils.isEmpty(title))
		{
			setTitle(title);
		}

		showColors = intent.getBooleanExtra("showcolors", false);
		multiselect = intent.getBooleanExtra("multiselect", false);

		String backButton = intent.getStringExtra("back");

		if (!TextUtils.isEmpty(backButton))
		{
			Button button = (Button) findViewById(ViewIds.backButton);

			button.setVisibility(View.VISIBLE);
			button.setText(backButton);
		}

		/*
		 * Show the button, too, if a label is set via intent.
		 */
		String buttonLabel = intent.getStringExtra("next");

		if (!TextUtils.isEmpty(buttonLabel))
		{
			Button button = (Button) findViewById(ViewIds.nextButton);

			button.setVisibility(View.VISIBLE);
			button.setText(buttonLabel);
			hasNextButton = true;
		}

		// copy the array list into a list of ListItemData objects
		names = savedInstanceState != null ? savedInstanceState.getStringArrayList("names") : intent.getStringArrayListExtra("names");
		summaries = savedInstanceState != null ? savedInstanceState.getStringArrayList("summaries") : intent.getStringArrayListExtra("summaries");
		colors = savedInstanceState != null ? savedInstanceState.getIntegerArrayList("colors") : intent.getIntegerArrayListExtra("colors");
		// The "names" extra is required. "summaries" and "colors" need at least as many entries
		// whenever summaries or colors are read.
		int numItems = names.size();

		for (int i = 0; i < numItems; i++)
		{
			items.add(new ListItemData(this, i, names, summaries, colors));
		}

		listView = (ListView) findViewById(ViewIds.list);
		// Checkboxes are shown whenever more than a single click is needed to finish, that is in
		// multiselect mode or when there is a next button.
		adapter = new MultiselectAdapter(this, this, items, intent.getBooleanExtra("showsummary", false), multiselect || hasNextButton);
		listView.setAdapter(adapter);

		// sort the items by name
		adapter.sort(new NameComparator(this));

		/*
		 * Keep track of the selected items.
		 */
		if (multiselect)
		{
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
		else
		{
			listView.setChoiceMode(hasNextButton ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
			listView.setOnItemClickListener(itemClickListener);
		}

		allowModify = intent.getBooleanExtra("allowmodify", false);
		editColor = intent.getBooleanExtra("editcolor", false);

		// The context menu is used only when both renaming and color editing are allowed. With
		// just one of them, a long click opens the rename dialog directly.
		if ((allowModify ? 1 : 0) + (editColor ? 1 : 0) > 1)
		{
			// Show context menu that allows renaming and changing the color.
			listView.setOnCreateContextMenuListener(new MultiselectContextMenuListener(this));
		}
		else if (intent.getBooleanExtra("allowmodify", false))
		{
			// only allow renaming
			listView.setLongClickable(true);
			listView.setOnItemLongClickListener(itemLongClickListener);
			allowModify = true;
		}
		else if (intent.getBooleanExtra("editcolor", false))
		{
			// only color editing was requested
			listView.setLongClickable(true);
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					ColorPickerActivity.start(MultiselectActivity.this);
					mColorIndex = position;
					return true;
				}
			});
			editColor = true;
		}

		// mark the items that were already selected as checked
		if (multiselect)
		{
			ArrayList<Integer> keys = intent.getIntegerArrayListExtra("keys");

			if (keys != null)
			{
				for (int i = 0, l = adapter.getCount(); i < l; ++i)
				{
					// Keys are indices in the original lists, while the list is already sorted by
					// name at this point.
					if (keys.contains(adapter.getItem(i).position))
					{
						listView.setItemChecked(i, true);
					}
				}
			}
		}
		else
		{
			selectedKey = intent.getIntExtra("key", -1);
		}

		// do we need a minimum selection?
		minSelection = intent.getIntExtra("minsel", 0);

		// When the list cannot hold more than the minimum, every item is checked. For example,
		// minsel 3 with 3 items checks all 3. selectedKey 0 then lets the next button finish with
		// the first row in single mode.
		if (minSelection >= items.size() || intent.getBooleanExtra("select_all", false))
		{
			// mark all items as checked
			selectedKey = 0;
			for (int i = 0, l = items.size(); i < l; ++i)
			{
				listView.setItemChecked(i, true);
			}
		}

		if (savedInstanceState != null)
		{
			selectedKey = savedInstanceState.getInt("key", selectedKey);
			colorOrNameChanged = savedInstanceState.getBoolean("changed_color_or_name", colorOrNameChanged);
		}

		if (Build.VERSION.SDK_INT >= 11)
		{
			// getActionBar exists only from API 11 on.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	// if the next button is pressed finish the operation
	public void onNextClick(View v)
	{
		// Single mode needs a recorded selection. The default key of -1 makes the next button do
		// nothing.
		if (!multiselect && selectedKey >= 0)
		{
			finishWithResult(selectedKey);
		}
		else if (multiselect)
		{
			// In multiselect mode the position argument is not used. The checked items are read
			// from the list instead.
			finishWithResult(0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// up navigation was pressed
			case android.R.id.home:
				setResult(RESULT_CANCELED, new Intent());
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		bundle.putStringArrayList("names", names);
		bundle.putStringArrayList("summaries", summaries);
		bundle.putInt("key", selectedKey);
		bundle.putIntegerArrayList("colors", colors);
		bundle.putBoolean("changed_color_or_name", colorOrNameChanged);
	}

}
