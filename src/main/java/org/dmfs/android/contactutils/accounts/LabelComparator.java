package org.dmfs.android.contactutils.accounts;

import java.util.Comparator;

/**
 * Comparator for the labels of {@link AccountInfo}s.
 * 
 */
final class LabelComparator implements Comparator<AccountInfo>
{
    @Override
    public final int compare(AccountInfo lhs, AccountInfo rhs)
    {
        // If either label is null, lhs is ordered first. Otherwise the order is case-sensitive,
        // for example "Zeta" comes before "alpha".
        if (lhs.label == null || rhs.label == null)
            return -1;

        return lhs.label.compareTo(rhs.label);
    }
}
