package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Comparator;

import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.log.Log2;

/**
 * An activity that shows a list of accounts which can be clicked and trigger a given action (intent) for the clicked account.
 * 
 * This activity will immediately close if there is no account of the given account type or it switches into account selection mode if there's more than one
 * account of the given account type.
 * 
 * If there's only one account of the given type it triggers the action immediately with that account. To start an activity with this behavior an action and
 * account-type has to be defined in the intent bundle.
 */
public class AccountListActivity extends PreferenceActivity implements OnAccountsUpdateListener
{

	private final static String TAG = "org.dmfs.authenticator.AccountListActivity";


	private Preference.OnPreferenceClickListener itemClickListener = new AccountItemClickListener(this);
	private AccountManager accountManager;
	private Account[] accounts;

	String accountType;
	private PreferenceScreen accountScreen;
	private final Comparator accountComparator = new org.dmfs.carddav.AccountNameComparator();


	/**
	 * Forwards the intent's extras to the configured action, minus this activity's own control
	 * keys. The action is restricted to this package and gets the chosen account as "account". The
	 * intent must carry extras containing the ACTION key.
	 */
	final void startAccountAction(Account account)
	{
		Bundle extras = getIntent().getExtras();
		Intent action = new Intent(extras.getString("org.dmfs.authenticator.AccountListActivity.ACTION"));
		action.setPackage(getPackageName());

		// remove overwritable extras
		extras.remove("org.dmfs.authenticator.AccountListActivity.ACTION");
		extras.remove("org.dmfs.authenticator.AccountListActivity.TITLE");
		extras.remove("org.dmfs.authenticator.AccountListActivity.ACCOUNT_TYPE");

		action.putExtras(extras);
		// Added after putExtras so the chosen account replaces any "account" extra passed in.
		action.putExtra("account", account);

		try
		{
			this.startActivity(action);
		}
		catch (Exception e)
		{
			Log2.error(TAG, "could not launch activity " + action.getAction());
			Toast.makeText(this, ResourceIds.launchFailedMessage, Toast.LENGTH_LONG).show();
		}
	}


	@Override
	public void onAccountsUpdated(Account[] pAccounts)
	{
		// accountScreen is set only in the multi-account branch of onCreate, which is also the
		// only place this listener is registered.
		accountScreen.removeAll();
		// Holds every reported account, not only this type. The loop below filters by type, and
		// the sort also reorders this array.
		accounts = pAccounts;

		Arrays.sort(pAccounts, accountComparator);

		for (Account account : pAccounts)
		{
			if (TextUtils.equals(accountType, account.type))
			{
				Preference preference = new Preference(this);
				preference.setTitle(account.name);
				preference.setOnPreferenceClickListener(itemClickListener);
				accountScreen.addPreference(preference);
			}
		}
	}


	@TargetApi(14)
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		// The type comes from an "account" extra if present, else from the ACCOUNT_TYPE extra. No
		// account closes the activity, one runs the action directly, and more shows a list.
		Intent intent = getIntent();

		String title = intent.getStringExtra("org.dmfs.authenticator.AccountListActivity.TITLE");
		if (title != null)
		{
			setTitle(title);
		}

		Account account = intent.getParcelableExtra("account");
		if (account != null)
		{
			accountType = account.type;
		}
		else
		{
			accountType = intent.getStringExtra("org.dmfs.authenticator.AccountListActivity.ACCOUNT_TYPE");
		}

		accountManager = AccountManager.get(this);
		accounts = accountManager.getAccountsByType(accountType);

		if (accounts == null || accounts.length == 0)
		{
			// no account of this type, return immediately
			super.onCreate(savedInstanceState);
			finish();
		}
		else if (accounts.length == 1)
		{
			// avoid showing account selection view
			super.onCreate(savedInstanceState);

			startAccountAction(accounts[0]);
			finish();
		}
		else
		{
			// show account selection dialog
			setTheme(getApplicationInfo().theme);
			super.onCreate(savedInstanceState);

			accountScreen = getPreferenceManager().createPreferenceScreen(this);
			setPreferenceScreen(accountScreen);
			// true requests an immediate callback, which fills the list for the first time.
			accountManager.addOnAccountsUpdatedListener(this, null, true);
		}
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		accountManager.removeOnAccountsUpdatedListener(this);
	}
}
