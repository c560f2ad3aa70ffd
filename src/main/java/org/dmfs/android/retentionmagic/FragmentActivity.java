package org.dmfs.android.retentionmagic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.dmfs.android.retentionmagic.annotations.Parameter;
import org.dmfs.android.retentionmagic.annotations.Retain;

/**
 * A {@link android.support.v4.app.FragmentActivity} that sets its fields annotated with {@link Parameter} from the intent extras and keeps its fields annotated with
 * {@link Retain} when it is recreated.
 */
public class FragmentActivity extends android.support.v4.app.FragmentActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		RetentionMagic.init(this, getIntent().getExtras());
		RetentionMagic.restore(this, savedInstanceState, preferences());
		super.onCreate(savedInstanceState);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		RetentionMagic.store(this, outState, preferences());
	}


	private SharedPreferences preferences()
	{
		return getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
	}
}
