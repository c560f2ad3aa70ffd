package org.dmfs.android.info;

import android.content.Context;


/**
 * A part of the text of an {@link InfoDialog}.
 */
public interface InfoItem
{
	/**
	 * Returns the HTML text of this part or <code>null</code> if there is none.
	 */
	String getHtml(Context context);
}
