/*
 * Shows discovery providers in a list view, one platform single-line row per provider holding its
 * name; a row the list view offers for reuse is refilled instead of inflating a new one.
 */
package org.dmfs.carddav.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.dmfs.android.asd.discovery.Provider;


/**
 * Lists the providers of the {@link AccountChooserActivity2} by name.
 */
final class ProvidersAdapter extends BaseAdapter
{
	private final LayoutInflater inflater;
	private final List providers;


	/**
	 * Keeps the given list itself, not a copy, so its size and order drive every count and
	 * position below.
	 */
	ProvidersAdapter(Context context, AccountChooserActivity2 activity, List providers)
	{
		this.inflater = LayoutInflater.from(context);
		this.providers = providers;
	}


	@Override
	public int getCount()
	{
		return providers.size();
	}


	@Override
	public Object getItem(int position)
	{
		return providers.get(position);
	}


	@Override
	public long getItemId(int position)
	{
		return position;
	}


	/**
	 * Casts an element of the raw list, so an element that is not a Provider throws
	 * ClassCastException here and in getView.
	 */
	public Provider getProvider(int position)
	{
		return (Provider) providers.get(position);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(getProvider(position).name);
		return view;
	}
}
