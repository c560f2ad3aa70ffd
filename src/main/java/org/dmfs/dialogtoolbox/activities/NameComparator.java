/*
 * Orders list items by name ignoring case, which MultiselectActivity uses to sort its adapter;
 * "apple" sorts before "Banana".
 */
package org.dmfs.dialogtoolbox.activities;

import java.util.Comparator;

/**
 * Compare list items by their name.
 * 
 * 
 */
final class NameComparator implements Comparator<ListItemData>
{

	final MultiselectActivity activity;


	NameComparator(MultiselectActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final int compare(ListItemData lhs, ListItemData rhs)
	{
		return lhs.getName().compareToIgnoreCase(rhs.getName());
	}
}
