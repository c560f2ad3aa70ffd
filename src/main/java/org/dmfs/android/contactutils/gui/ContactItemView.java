/*
 * List row for a contact. It caches its checkbox, icon and title child views once inflation
 * finishes, and implements Checkable by keeping a checked flag and copying it onto the checkbox.
 * setTitle and setChecked work only after onFinishInflate has found those children in the inflated
 * layout.
 */
package org.dmfs.android.contactutils.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Custom view for contact items in a list view.
 * 
 * 
 */
public class ContactItemView extends RelativeLayout implements Checkable
{
    boolean checked = false;
    private CheckBox checkBox;
    private ImageView icon;
    private TextView titleView;


    public final void setTitle(String title)
    {
        titleView.setText(title);
    }


    public ContactItemView(Context context)
    {
        // Delegates with null attributes and style 0, so all three constructors end in the same
        // super call.
        this(context, null, 0);
    }


    public ContactItemView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    public ContactItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean isChecked()
    {
        return checked;
    }


    /**
     * Gets called after the xml layout is inflated
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        checkBox = (CheckBox) findViewById(android.R.id.checkbox);
        icon = (ImageView) findViewById(android.R.id.icon1);
        // The layout must give the title the id android.R.id.text1, or titleView stays null and
        // setTitle cannot set text.
        titleView = (TextView) findViewById(android.R.id.text1);

    }


    @Override
    public void setChecked(boolean checked)
    {
        // Skips the checkbox update when the state is unchanged. Unlike AccountItemView, no
        // drawable-state refresh follows.
        if (checked != isChecked())
        {
            this.checked = checked;
            checkBox.setChecked(checked);
        }
    }


    @Override
    public void toggle()
    {
        setChecked(!checked);
    }
}
