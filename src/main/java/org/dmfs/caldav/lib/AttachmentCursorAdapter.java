/*
 * Turns each row of an extended-properties cursor into a list item that shows an attachment's file
 * name and size. newView inflates the item layout, and bindView parses the row into an
 * AttachmentInfo, stores it as the view's tag so a click handler can read it back, then fills the
 * title and size texts. A row that fails to parse gets a null tag and empty texts.
 */
package org.dmfs.caldav.lib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dmfs.calendar.AttachmentInfo;
import org.dmfs.calendar.ExtendedProperty;
import org.dmfs.calendar.LinkedAttachment;

/**
 * A cursor adapter to display the attachments from a given cursor.
 * 
 */
final class AttachmentCursorAdapter extends android.support.v4.widget.CursorAdapter
{
    private final LayoutInflater inflater;
    private final Context context;
    final EventAttachmentsFragment fragment;


    public AttachmentCursorAdapter(EventAttachmentsFragment fragment, Context context)
    {
        // The adapter starts without a cursor; the owning fragment supplies one later through
        // swapCursor.
        super(context, null, 0);
        this.fragment = fragment;
        // Only the application context is kept, and it is used for the size string lookups in
        // bindView.
        this.context = context.getApplicationContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent)
    {
        return inflater.inflate(R.layout.event_attachment_item, parent, false);
    }


    @Override
    public void bindView(View view, Context ctx, Cursor cursor)
    {
        AttachmentInfo attachment;
        try
        {
            // Any failure here lands in the catch below, including a ClassCastException when the
            // property is not an attachment.
            attachment = (AttachmentInfo) ExtendedProperty.fromCursor(cursor);
        }
        catch (Exception e)
        {
            // skip this attachment
            view.setTag(null);
            ((TextView) view.findViewById(android.R.id.title)).setText("");
            ((TextView) view.findViewById(android.R.id.text2)).setText("");
            return;
        }

        view.setTag(attachment);

        String filename = attachment.getFileName();
        if (TextUtils.isEmpty(filename) && !TextUtils.isEmpty(attachment.getUrl()))
        {
            if (attachment instanceof LinkedAttachment)
            {
                filename = attachment.getUrl();
            }
            else
            {
                filename = Uri.parse(attachment.getUrl()).getLastPathSegment();
            }
        }
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setText(filename);
        title.setSelected(true);

        String size = "";
        long len = attachment.getSize();
        // A size of 0 leaves the text empty. Below 1024 the size is shown in whole bytes, below
        // 1024*1024 in KiB as a float (1536 gives 1.5), and above that in MiB (3145728 gives 3.0).
        if (len != 0)
        {
            if (len < 1024)
            {
                size = context.getString(R.string.attachment_size_bytes, len);
            }
            else if (len < 1024L * 1024L)
            {
                size = context.getString(R.string.attachment_size_decimal, len / 1024.0f);
            }
            else
            {
                size = context.getString(R.string.attachment_size_decimal, len / (1024.0f * 1024.0f));
            }
        }
        TextView sizeText = (TextView) view.findViewById(android.R.id.text2);
        sizeText.setText(size);
    }

}
