package org.dmfs.android.retentionmagic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.dmfs.android.retentionmagic.annotations.Parameter;
import org.dmfs.android.retentionmagic.annotations.Retain;

/**
 * A {@link Fragment} that sets its fields annotated with {@link Parameter} from its arguments and keeps its fields annotated with {@link Retain} when it is
 * recreated.
 */
public class RetentionFragment extends Fragment
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		RetentionMagic.init(this, getArguments());
		RetentionMagic.restore(this, savedInstanceState, preferences());
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		RetentionMagic.store(this, outState, preferences());
	}


	private SharedPreferences preferences()
	{
		return getActivity().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
	}
}
