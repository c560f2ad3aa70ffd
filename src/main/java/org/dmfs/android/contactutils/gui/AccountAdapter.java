/*
 * Binds AccountInfo items to AccountItemView rows for the account selection list, and reads its
 * display options straight from the owning AccountSelectionFragment. getView reuses or inflates a
 * row and fills the title and subtitle from the item's account, its authenticator label or default
 * resource strings. It shows the item's icon or a default one, hides the checkbox in
 * single-selection mode and, when counts are on, writes a plural-aware raw contact count. The
 * fragment's flags are read on every getView call, so they must be set before the list is drawn.
 */
package org.dmfs.android.contactutils.gui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.dmfs.android.contactutils.DrawableIds;
import org.dmfs.android.contactutils.R;
import org.dmfs.android.contactutils.ResourceIds2;
import org.dmfs.android.contactutils.accounts.AccountInfo;
import org.dmfs.android.contactutils.accounts.ContactAccounts;

final class AccountAdapter extends ArrayAdapter
{
    /**
     * Supplies the mShowCount and mSelectSingle flags, plus the activity, resources and strings
     * used while binding rows.
     */
    final AccountSelectionFragment fragment;
    LayoutInflater inflater;
    int layoutResource;


    public AccountAdapter(AccountSelectionFragment fragment, Context context, int textViewResourceId, List objects)
    {
        super(context, textViewResourceId, objects);
        this.fragment = fragment;
        // The same id given to the superclass is kept because getView inflates it itself. The
        // layout's root must be an AccountItemView or the casts in getView fail.
        layoutResource = textViewResourceId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    @Override
    public boolean hasStableIds()
    {
        // Declares item ids stable, which lets the ListView track checked items by id as well as
        // by position.
        return true;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        AccountInfo item = (AccountInfo) this.getItem(position);
        AccountItemView view;

        // Recycled rows are reused as they are, so every field below is overwritten or hidden to
        // keep the previous item's data from showing.
        if (convertView == null)
        {
            view = (AccountItemView) inflater.inflate(layoutResource, parent, false);
        }
        else
        {
            view = (AccountItemView) convertView;
        }

        TextView title;
        TextView subTitle;
        TextView itemCount;
        title = (TextView) view.findViewById(R.id.title);
        subTitle = (TextView) view.findViewById(R.id.desc);
        itemCount = (TextView) view.findViewById(R.id.count);

        itemCount.setVisibility(fragment.mShowCount ? View.VISIBLE : View.GONE);

        // Items without an account get only a visible title. Their subtitle is still filled in the
        // else branch below but stays hidden.
        subTitle.setVisibility(item.account == null ? View.GONE : View.VISIBLE);

        if (item.account != null)
        {
            // The placeholder dummy account is shown with the default account name instead of its
            // own label.
            if (ContactAccounts.dummyAccount.equals(item.account))
            {
                title.setText(ResourceIds2.default_account_name);
            }
            else
            {
                title.setText(item.label);
            }

            CharSequence desc = "";
            String sep = "";

            if (fragment.mShowCount)
            {
                // With counts shown, the subtitle is prefixed by a middle dot and a space, for
                // example "· " followed by the authenticator label.
                sep = "\u00b7 ";
            }

            if (item.authenticatorDescription != null)
            {
                PackageManager packageManager = fragment.getActivity().getPackageManager();
                try
                {
                    // Loads the authenticator package's ApplicationInfo so its labelId can be
                    // resolved to text. If the package is missing, the catch falls back to the raw
                    // account type.
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(item.authenticatorDescription.packageName,
                            PackageManager.GET_META_DATA);
                    desc = packageManager.getText(item.authenticatorDescription.packageName, item.authenticatorDescription.labelId, applicationInfo);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Log.e(AccountSelectionFragment.TAG, "no package for authenticator " + item.authenticatorDescription.packageName + " found", e);
                    desc = item.authenticatorDescription.type;
                    subTitle.setText(sep + desc);
                }
            }
            else
            {
                // Accounts without an authenticator description are labelled with the default
                // account type string.
                desc = fragment.getText(ResourceIds2.default_account_type);
            }

            subTitle.setText(sep + desc);
        }
        else
        {
            title.setText(ResourceIds2.default_account_name);
            subTitle.setText(ResourceIds2.default_account_type);
        }

        ImageView icon = (ImageView) view.findViewById(android.R.id.icon1);
        icon.setVisibility(View.VISIBLE);

        // show the account's icon if there is one, otherwise a default icon
        if (item.icon != null)
        {
            icon.setImageDrawable(item.icon);
        }
        else
        {
            icon.setImageResource(DrawableIds.default_account_icon);
        }

        CheckBox checkBox;
        checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
        // In single-selection mode the checkbox is hidden and only the row's checked state marks
        // the choice.
        checkBox.setVisibility(fragment.mSelectSingle ? View.GONE : View.VISIBLE);

        if (fragment.mShowCount)
        {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument, so 1 selects the singular text and 3 the plural.
            itemCount.setText(fragment.getResources().getQuantityString(R.plurals.contact_number, item.rawContactCount, item.rawContactCount));
        }

        return view;
    }

}
