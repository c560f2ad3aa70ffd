package org.dmfs.dialogtoolbox.activities;

import java.util.List;

/**
 * Helper class to hold changeable data of the list items.
 * 
 * 
 */
final class ListItemData
{

	final MultiselectActivity activity;

	/**
	 * The position of the item in the original lists. Used as key of the item.
	 */
	final int position;

	private final List names;
	private final List summaries;
	private final List colors;


	/**
	 * Keeps references to the lists, not copies. Position must be a valid index in every list that
	 * is read or written.
	 */
	protected ListItemData(MultiselectActivity activity, int i, List names, List summaries, List colors)
	{
		this.activity = activity;

		position = i;
		this.names = names;
		this.summaries = summaries;
		this.colors = colors;
	}


	public final String getName()
	{
		return (String) names.get(position);
	}


	public final void setColor(int color)
	{
		colors.set(position, color);
	}


	public final void setName(String name)
	{
		names.set(position, name);
	}


	public final String getSummary()
	{
		return (String) summaries.get(position);
	}


	public final int getColor()
	{
		// The entry must be a non-null Integer.
		return ((Integer) colors.get(position)).intValue();
	}
}
