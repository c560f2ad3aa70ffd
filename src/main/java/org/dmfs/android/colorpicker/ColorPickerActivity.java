package org.dmfs.android.colorpicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Lets the user pick a color from a palette. Start it with {@link #start(Activity)}, read the picked color from the result with {@link #getPickedColor(Intent)}.
 */
public class ColorPickerActivity extends Activity implements View.OnClickListener
{
	/**
	 * The request code the picker is started with.
	 */
	public final static int REQUEST_CODE = 12345;

	private final static String EXTRA_COLOR = "org.dmfs.android.colorpicker.COLOR";

	private final static int[] PALETTE = { 0xff000000, 0xff555555, 0xffaaaaaa, 0xffffffff, 0xff800000, 0xffff0000, 0xffff8080, 0xff008000, 0xff00ff00,
		0xff80ff80, 0xff000080, 0xff0000ff, 0xff8080ff, 0xff808000, 0xffffff00, 0xffffff80 };

	private final static int COLUMNS = 4;


	/**
	 * Start the picker for a result with {@link #REQUEST_CODE}.
	 */
	public static void start(Activity activity)
	{
		activity.startActivityForResult(new Intent(activity, ColorPickerActivity.class), REQUEST_CODE);
	}


	/**
	 * Returns the picked color of the result, or <code>null</code> if none was picked.
	 */
	public static Integer getPickedColor(Intent result)
	{
		return result != null && result.hasExtra(EXTRA_COLOR) ? Integer.valueOf(result.getIntExtra(EXTRA_COLOR, 0)) : null;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout grid = new LinearLayout(this);
		grid.setOrientation(LinearLayout.VERTICAL);
		int size = (int) (64 * getResources().getDisplayMetrics().density);
		LinearLayout row = null;
		for (int i = 0; i < PALETTE.length; ++i)
		{
			if (i % COLUMNS == 0)
			{
				row = new LinearLayout(this);
				grid.addView(row);
			}
			View swatch = new View(this);
			swatch.setBackgroundColor(PALETTE[i]);
			swatch.setTag(PALETTE[i]);
			swatch.setOnClickListener(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(4, 4, 4, 4);
			row.addView(swatch, params);
		}
		setContentView(grid);
	}


	@Override
	public void onClick(View swatch)
	{
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_COLOR, ((Integer) swatch.getTag()).intValue()));
		finish();
	}
}
