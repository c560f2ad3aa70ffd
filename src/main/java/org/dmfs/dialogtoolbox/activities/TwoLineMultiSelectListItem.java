/*
 * Two-line list row that becomes checkable by passing the Checkable calls on to a child CheckBox,
 * letting a ListView in a choice mode mark the row.
 */
package org.dmfs.dialogtoolbox.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.TwoLineListItem;

import org.dmfs.dialogtoolbox.ResourceIds;

/**
 * A checkable list item with two text lines.
 * 
 * 
 */
public class TwoLineMultiSelectListItem extends TwoLineListItem implements Checkable
{
	private CheckBox checkBox;


	public TwoLineMultiSelectListItem(Context context)
	{
		super(context);
	}


	public TwoLineMultiSelectListItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public TwoLineMultiSelectListItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}


	public static int getLayoutId()
	{
		return ResourceIds.twoLineItemLayout;
	}


	@Override
	public boolean isChecked()
	{
		return checkBox.isChecked();
	}


	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// The box is found only once inflation finishes, so the layout must contain
		// android.R.id.checkbox and no Checkable call may come earlier.
		checkBox = (CheckBox) findViewById(android.R.id.checkbox);
	}


	@Override
	public void setChecked(boolean checked)
	{
		checkBox.setChecked(checked);
	}


	@Override
	public void toggle()
	{
		checkBox.toggle();
	}

}
