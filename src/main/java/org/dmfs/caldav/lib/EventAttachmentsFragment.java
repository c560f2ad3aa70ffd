/*
 * Lists the attachments of one event and opens one when tapped. The event id arrives as a fragment
 * argument and is retained; onCreateView creates the adapter and starts loader 0, which queries
 * that event's extended properties whose names end in "Attachment". The loader callbacks swap each
 * cursor into the adapter. A click reads the AttachmentInfo that the adapter tagged on the row and
 * sends a view intent for its URL.
 */
package org.dmfs.caldav.lib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import org.dmfs.android.retentionmagic.RetentionFragment;
import org.dmfs.android.retentionmagic.annotations.Retain;
import org.dmfs.calendar.AttachmentInfo;
import org.dmfs.log.Log2;

import external.android.provider.ExtendedProperties;

/**
 * A fragment that displays a list of all extended properties of a given event that are attachments.
 * 
 */
public final class EventAttachmentsFragment extends RetentionFragment implements LoaderCallbacks<Cursor>, OnItemClickListener
{
    /**
     * The key matches the one newInstance writes into the arguments bundle.
     */
    @org.dmfs.android.retentionmagic.annotations.Parameter(key = "eventid")
    @Retain(key = "eventid")
    private long mEventId;

    private android.support.v4.widget.CursorAdapter attachmentAdapter;


    public EventAttachmentsFragment()
    {
        // public default c'tor
    }


    /**
     * Puts the id into the arguments bundle under "eventid", from where the annotated field is
     * filled.
     */
    public final static EventAttachmentsFragment newInstance(long pEventId)
    {
        EventAttachmentsFragment instance = new EventAttachmentsFragment();
        Bundle args = new Bundle();
        args.putLong("eventid", pEventId);

        instance.setArguments(args);
        return instance;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The numeric event id goes straight into the selection; the pattern "%Attachment" matches
        // any property name ending in "Attachment".
        return new CursorLoader(getActivity(), ExtendedProperties.extendedPropertiesUri, null, "event_id=" + mEventId + " and name like ?",
                new String[] { "%Attachment" }, null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.event_attachments, container, false);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        // The adapter must exist before initLoader, because initLoader can deliver existing data
        // to onLoadFinished right away.
        attachmentAdapter = new AttachmentCursorAdapter(this, getActivity());

        getLoaderManager().initLoader(0, null, this);

        listView.setAdapter(attachmentAdapter);

        Log2.verbose("", "" + mEventId);

        return view;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // hand the new cursor to the adapter
        attachmentAdapter.swapCursor(data);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // just remove the cursor from the adapter on reset
        attachmentAdapter.swapCursor(null);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Rows that failed to parse carry a null tag, and entries without a URL have nothing to
        // open, so both cases ignore the click.
        AttachmentInfo attachment = (AttachmentInfo) view.getTag();
        if (attachment != null && !TextUtils.isEmpty(attachment.getUrl()))
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(attachment.getUrl()));
            // If no installed app handles the URL, the failure is only logged.
            try
            {
                getActivity().startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                Log2.verbose("", "no activity to view " + attachment.getUrl());
            }
        }

    }
}
