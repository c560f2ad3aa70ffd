/*
 * Row view for the account list that keeps its own checked flag and mirrors it onto its
 * android.R.id.checkbox child, so a ListView in a choice mode can check the whole row through
 * Checkable.
 */
package org.dmfs.android.contactutils.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * Custom view for {@link Account} items in a {@link ListView}.
 * 
 * 
 */
public class AccountItemView extends RelativeLayout implements Checkable
{
    boolean checked = false;
    CheckBox checkBox;


    public AccountItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    public AccountItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public AccountItemView(Context context)
    {
        super(context);
    }


    @Override
    public boolean isChecked()
    {
        return checked;
    }


    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Looked up once after inflation. setChecked relies on it, so this view must come from a
        // layout that contains that checkbox.
        checkBox = (CheckBox) findViewById(android.R.id.checkbox);
    }


    @Override
    public void setChecked(boolean checked)
    {
        // Acts only on a real change, which avoids needless checkbox updates and drawable-state
        // refreshes.
        if (isChecked() != checked)
        {
            this.checked = checked;
            checkBox.setChecked(checked);
            refreshDrawableState();
        }
    }


    @Override
    public void toggle()
    {
        setChecked(!this.checked);
    }

}
