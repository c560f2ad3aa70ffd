package org.dmfs.android.info;

import android.content.Context;


/**
 * An {@link InfoItem} that shows a string resource (which may hold HTML).
 */
public final class StringResource implements InfoItem
{
	private final int id;


	private StringResource(int id)
	{
		this.id = id;
	}


	public static StringResource fromId(int id)
	{
		return new StringResource(id);
	}


	@Override
	public String getHtml(Context context)
	{
		return context.getString(id);
	}
}
