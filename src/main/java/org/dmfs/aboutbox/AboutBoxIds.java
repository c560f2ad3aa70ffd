package org.dmfs.aboutbox;

import org.dmfs.caldav.lib.R;


/**
 * The view ids the about box looks up in its layout ({@link AboutBoxLayouts#aboutLayout}).
 */
public final class AboutBoxIds
{
	/**
	 * The {@link android.widget.TextView} that shows the about text.
	 */
	public final static int stringId = R.id.about_text;
}
