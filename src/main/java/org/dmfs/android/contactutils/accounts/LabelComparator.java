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
        // A null label is ordered before any non-null label. Otherwise the order is case-sensitive,
        // for example "Zeta" comes before "alpha".
        if (lhs.label == null || rhs.label == null)
            return lhs.label == rhs.label ? 0 : lhs.label == null ? -1 : 1;

        return lhs.label.compareTo(rhs.label);
    }
}
