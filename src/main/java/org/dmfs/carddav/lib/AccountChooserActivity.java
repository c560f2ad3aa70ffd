/*
 * Starts account setup, either directly or after the user picks an entry from a list. onCreate
 * builds an AccountsAdapter from the AccountManager accounts of the configured type. With more
 * than one entry it shows them in a list; otherwise it starts setup for entry 0 at once. The setup
 * activity's result is passed back as this activity's result.
 */
package org.dmfs.carddav.lib;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.dmfs.android.info.HtmlAsset;
import org.dmfs.android.info.InfoDialog;
import org.dmfs.android.info.StringResource;


/**
 * This is the account chooser activity. It shows a list if the adapter holds more than one entry for the configured account type, otherwise it directly
 * launches the setup activity.
 */
public class AccountChooserActivity extends AccountAuthenticatorActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Set in onCreate and read again in onActivityResult to decide whether to finish.
	 */
	private AccountsAdapter adapter;


	/**
	 * Copies the launching intent's extras, adds the provider's icon and sign-up link, and starts
	 * the setup action with the provider URI as data, restricted to this package.
	 */
	private void startSetup(ProviderInfo info)
	{
		Bundle data = new Bundle(getIntent().getExtras());
		// add start activity intent
		Intent intent = new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT", Uri.parse(info.uri));
		intent.setPackage(getPackageName());
		intent.putExtras(data);
		intent.putExtra("provider_icon", info.icon);
		intent.putExtra("sign_up_link", info.signUpLink);

		this.startActivityForResult(intent, 0);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The setup result is always forwarded; the chooser closes on success, or when it had a
		// single entry and so showed no list.
		this.setResult(resultCode, data);
		if (resultCode == Activity.RESULT_OK || adapter.getCount() == 1)
		{
			this.finish();
		}
	}


	/**
	 * Call setContentView and associate the data with the ListView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Account[] accounts = AccountManager.get(this).getAccountsByType(getString(ResourceIds.accountType));

		adapter = new AccountsAdapter(this, this, accounts);
		if (adapter.getCount() > 1)
		{
			// The application theme is set before super.onCreate only in the list case, so the
			// list layout is inflated with it.
			this.setTheme(this.getApplicationInfo().theme);
			super.onCreate(savedInstanceState);

			this.setContentView(LayoutIds.accountChooser);
			ListView listView = (ListView) findViewById(android.R.id.list);

			listView.setAdapter(adapter);

			listView.setOnItemClickListener(this);
		}
		else
		{
			super.onCreate(savedInstanceState);

			// Setup is started only on a fresh creation; when there is saved state, it is not
			// started again.
			if (savedInstanceState == null)
			{
				startSetup(this.adapter.getProviderInfo(0));
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.accountChooser, menu);
		return true;
	}


	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id)
	{
		startSetup(this.adapter.getProviderInfo(position));
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The about dialog shows the bundled about.html asset followed by the aboutInfo string
		// resource.
		if (item.getItemId() == ItemIds.about)
		{
			final InfoDialog aboutHandler = new InfoDialog(this);
			aboutHandler.init();
			aboutHandler.add(HtmlAsset.fromAsset("about.html"));
			aboutHandler.add(StringResource.fromId(ResourceIds.aboutInfo));
			aboutHandler.show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
