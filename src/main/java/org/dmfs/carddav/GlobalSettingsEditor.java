/*
 * Shows the global settings screen from an XML resource and keeps its list of this app's accounts
 * in step with AccountManager. onCreate reads the account type and accounts, builds the list
 * through updateAccountList and registers for account changes. onAccountsUpdated filters each
 * update to that type and either refreshes the list or restarts the activity. The listeners for
 * account entries, account settings and account creation all get this activity and read its
 * accountType field, and onDestroy unregisters the account listener.
 */
package org.dmfs.carddav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.carddav.lib.XmlIds;

public class GlobalSettingsEditor extends PreferenceActivity implements OnAccountsUpdateListener
{
	private final static String TAG = "org.dmfs.carddav.GlobalSettingsEditor";

	/**
	 * Category that holds one entry per account; it is looked up again on every list update.
	 */
	private PreferenceCategory accountCategory;
	/**
	 * Accounts of this type as last applied; an empty array means the screen was built in its
	 * no-account layout.
	 */
	private Account[] accounts;
	/**
	 * Whether the system resolves a per-account sync settings screen; without it, no account
	 * entries are shown.
	 */
	private boolean accountSyncSupported = false;

	private final static Preference.OnPreferenceChangeListener summaryChangeListener = new ListSummaryListener();


	/**
	 * One listener shared by every account entry; it takes the account name from the clicked
	 * entry's title.
	 */
	private Preference.OnPreferenceClickListener accountClickListener = new AccountClickListener(this);

	/**
	 * Account type from resources; the click listeners read it, so it must be set before any
	 * click.
	 */
	String accountType;

	/**
	 * Comparator that only compares names.
	 */
	private final static Comparator accountComparator = new AccountNameComparator();


	/**
	 * Sorts the given array in place, so in onCreate it also reorders the accounts field. If sync
	 * settings are supported, the category is cleared and refilled; if not, it is removed. With no
	 * accounts, the settings, delete and import entries and the category are all removed, and
	 * later lookups no longer find them.
	 */
	private void updateAccountList(Account[] pAccounts)
	{
		Arrays.sort(pAccounts, accountComparator);
		PreferenceGroup root = (PreferenceGroup) findPreference("prefs_root");

		accountCategory = (PreferenceCategory) findPreference("account_list");
		if (accountCategory != null && accountSyncSupported)
		{
			accountCategory.removeAll();
			for (Account account : pAccounts)
			{
				Preference preference = new Preference(this);
				preference.setTitle(account.name);
				preference.setOnPreferenceClickListener(accountClickListener);
				accountCategory.addPreference(preference);
			}
		}
		else if (accountCategory != null && !accountSyncSupported && root != null)
		{
			root.removePreference(accountCategory);
		}

		if (pAccounts.length == 0)
		{
			PreferenceGroup accountManagement = (PreferenceGroup) findPreference("account_management");
			if (accountManagement != null)
			{
				Preference accountSettings = accountManagement.findPreference("account_settings");
				if (accountSettings != null)
				{
					accountManagement.removePreference(accountSettings);
				}

				Preference deleteAccountSettings = accountManagement.findPreference("account_delete");
				if (deleteAccountSettings != null)
				{
					accountManagement.removePreference(deleteAccountSettings);
				}

				Preference accountImport = accountManagement.findPreference("account_import_contacts");
				if (accountImport != null)
				{
					accountManagement.removePreference(accountImport);
				}
			}

			if (root != null && accountCategory != null)
			{
				root.removePreference(accountCategory);
			}
		}
	}


	@SuppressLint("NewApi")
	@Override
	public void onAccountsUpdated(Account[] pAccounts)
	{
		// Updates carry accounts of every type; only this activity's type is kept, so of three
		// accounts with one match, a one-element array remains.
		List<Account> accountList = new ArrayList<Account>(pAccounts.length);
		for (Account account : pAccounts)
		{
			if (TextUtils.equals(accountType, account.type))
			{
				accountList.add(account);
			}
		}

		pAccounts = accountList.toArray(new Account[accountList.size()]);

		// rebuild the whole screen when the first account of our type appears
		if (pAccounts.length > 0 && accounts.length == 0)
		{
			// recreate needs API 11, so older systems finish and restart with the same intent. A
			// rebuild is needed because the empty-state update removed preferences that
			// updateAccountList never adds back.
			if (Build.VERSION.SDK_INT >= 11)
			{
				recreate();
			}
			else
			{
				finish();
				startActivity(getIntent());
			}
		}
		else
		{
			// Storing the filtered array keeps the empty check above correct for the next update.
			accounts = pAccounts;
			updateAccountList(pAccounts);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Preferences must be loaded before updateAccountList and the lookups below can find them.
		addPreferencesFromResource(XmlIds.globalSettings);

		Intent accountSettingsIntent = new Intent("android.settings.ACCOUNT_SYNC_SETTINGS");

		// Must be set before the first updateAccountList, which decides whether the account
		// category is filled or removed.
		accountSyncSupported = getPackageManager().resolveActivity(accountSettingsIntent, PackageManager.MATCH_DEFAULT_ONLY) != null;

		accountType = getString(ResourceIds.accountType);

		final AccountManager accountManager = AccountManager.get(this);
		accounts = accountManager.getAccountsByType(accountType);

		// The first list comes from the direct query; the listener is registered last with
		// updateImmediately false, so it only fires on later changes.
		updateAccountList(accounts);

		setTitle(getString(ResourceIds.settingsTitle));

		// open the account settings when clicked
		Preference accountSettings = findPreference("go_to_accounts");
		if (accountSettings != null)
		{
			accountSettings.setOnPreferenceClickListener(new AccountsSettingsClickListener(this));
		}

		// start the account creation when clicked
		Preference createAccount = findPreference("create_account");
		if (createAccount != null)
		{
			createAccount.setOnPreferenceClickListener(new CreateAccountClickListener(this));
		}


		// register for account changes to keep the account list up to date
		accountManager.addOnAccountsUpdatedListener(this, null, false);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		final AccountManager accountManager = AccountManager.get(this);
		try
		{
			// Unregistering stops account updates from reaching the destroyed activity.
			accountManager.removeOnAccountsUpdatedListener(this);
		}
		catch (Exception e)
		{
			// unregistering may fail, ignore it
		}
	}
}
