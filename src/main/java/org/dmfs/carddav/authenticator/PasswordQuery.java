package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.dmfs.android.ui.PasswordEdit;
import org.dmfs.carddav.lib.ItemIds;
import org.dmfs.carddav.lib.LayoutIds;
import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.notify.NotificationBuilder;

/**
 * This is the abstract base for authentication activities that communicate with the server to either check if the password is valid or to update the
 * credentials. It also handles errors that can occur when talking with the server.
 */
public abstract class PasswordQuery extends AccountAuthenticatorActivity
{
	private final static String TAG = "org.dmfs.dialogtoolbox.activities.PasswordQuery";

	Account account;

	PasswordQueryThread task;

	Handler handler;
	private boolean returnToCaller;
	private boolean confirmOnly; // return the state (true/false) to caller only
	private AccountManager accountManager;
	String password;
	private int notificationId;
	private PasswordEdit passwordEdit;


	protected abstract void cancelRequest();


	protected static void doNothing()
	{
		// do nothing at all...
	}


	protected abstract void handleErrorCode(int code);


	public final void startVerification()
	{
		if (task == null)
		{
			showDialog(1);

			password = passwordEdit.getPassword();
			task = new PasswordQueryThread(this);
			task.setCallback(this);
			task.start();
		}
	}


	/**
	 * Forgets the verification that the user canceled, so that the next one can start.
	 */
	final void finishCanceled()
	{
		task = null;
	}


	/**
	 * Handles the result of a password verification.
	 * 
	 * @param result
	 *            the result code
	 */
	final void finishWithResult(int result)
	{
		if (task != null)
		{
			try
			{
				task.join();
			}
			catch (final InterruptedException e)
			{
				Log.e(TAG, "thread canceled");
			}

			removeDialog(1);
			task = null;
		}

		switch (result)
		{
			case 1: // authentication failed
				if (!confirmOnly)
				{
					showDialog(4);
					break;
				}
				// fall through
			case 0: // success
				if (!confirmOnly && result == 0)
				{
					storeCredentials(account, password);
					if (notificationId != -1)
					{
						NotificationBuilder.cancel(this, notificationId);
					}
					Toast.makeText(getApplicationContext(), ResourceIds.credentials_saved, Toast.LENGTH_LONG).show();
				}
				// fall through
			case 4: // canceled by the user
				final Intent intent = new Intent();
				if (confirmOnly)
				{
					intent.putExtra("booleanResult", result == 0);
				}
				else
				{
					intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
					intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);

					if (returnToCaller && result == 0)
					{
						intent.putExtra(AccountManager.KEY_AUTHTOKEN, password);
					}
				}
				setAccountAuthenticatorResult(intent.getExtras());
				setResult(result != 4 ? RESULT_OK : RESULT_CANCELED, intent);
				finish();
				break;
			case 2: // network error
				showDialog(2);
				break;
			case 3: // unexpected error
				showDialog(3);
				break;
			default:
				handleErrorCode(result);
				break;
		}

	}


	public final AccountManager getAccountManager()
	{
		if (accountManager == null)
		{
			accountManager = AccountManager.get(getBaseContext());
		}
		return accountManager;
	}


	public void onCancelClick(View view)
	{
		finishWithResult(4);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.password_query);

		task = (PasswordQueryThread) getLastNonConfigurationInstance();

		Intent intent = getIntent();

		if (intent.getStringExtra("icon") != null)
		{
			try
			{
				((ImageView) findViewById(android.R.id.icon)).setImageResource(getResources().getIdentifier(getApplicationInfo().packageName + ":"
					+ intent.getStringExtra("icon"), null, null));
			}
			catch (Exception e)
			{
				// do nothing. The image will not change
			}
		}
		else
		{
			final int iconId = intent.getIntExtra("icon", -1);
			if (iconId >= 0)
			{
				((ImageView) findViewById(android.R.id.icon)).setImageResource(iconId);
			}
		}

		if (intent.getStringExtra("label") != null)
		{
			((TextView) findViewById(ItemIds.label)).setText(intent.getStringExtra("label"));
		}
		else
		{
			final int labelId = intent.getIntExtra("label", -1);
			if (labelId >= 0)
			{
				((TextView) findViewById(ItemIds.label)).setText(labelId);
			}
		}

		account = intent.getParcelableExtra("account");
		((TextView) findViewById(ItemIds.account_name)).setText(account.name);

		password = intent.getStringExtra("password");
		if (savedInstanceState != null)
		{
			password = savedInstanceState.getString("password");
		}

		confirmOnly = intent.getBooleanExtra("confirm", false);

		returnToCaller = intent.getBooleanExtra("return", false);

		passwordEdit = (PasswordEdit) findViewById(ItemIds.password);

		if (intent.getStringExtra("org.dmfs.PasswordQuery.notificationId") != null)
		{
			try
			{
				notificationId = Integer.parseInt(intent.getStringExtra("org.dmfs.PasswordQuery.notificationId"));
			}
			catch (final Exception e)
			{
				// if notificationID can't be parsed, use -1
				notificationId = -1;
			}
		}
		else
		{
			notificationId = intent.getIntExtra("org.dmfs.PasswordQuery.notificationId", -1);
		}

		if (password != null)
		{
			passwordEdit.setPassword(password);
		}

		handler = new Handler();

		if (task != null)
		{
			task.setCallback(this);
			showDialog(1);
		}
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog = null;

		switch (id)
		{
			case 1:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(ResourceIds.checking_credentials));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new PasswordCancelListener(this));
				dialog = progressDialog;
				break;

			case 2:
			case 3:
			case 4:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(ResourceIds.alert_title));
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				String text = null;
				switch (id)
				{
					case 2:
						text = getString(ResourceIds.network_error);
						break;
					case 3:
						text = getString(ResourceIds.unexpected_error);
						break;
					case 4:
						text = getString(ResourceIds.authentication_failed);
						break;
				}
				builder.setMessage(text);
				builder.setPositiveButton(android.R.string.ok, new PasswordQueryNoOpListener(this));
				dialog = builder.create();
				break;
			}
		}

		return dialog;
	}


	public void onOkClick(View view)
	{
		if (task == null)
		{
			showDialog(1);

			password = passwordEdit.getPassword();
			task = new PasswordQueryThread(this);
			task.setCallback(this);
			task.start();
		}
	}


	/**
	 * Detaches a running task from this instance and hands it over to the next one.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		if (task != null)
		{
			task.setCallback(null);
		}
		return task;
	}


	/**
	 * Stores the current password in the bundle. The bundle is stored by the system. If the activity is re-created, the bundle is passed to
	 * {@link #onCreate(Bundle)}.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (task != null)
		{
			// doesn't matter if dialog is not shown
			removeDialog(1);
		}
		outState.putString("password", password);
	}


	protected abstract void storeCredentials(Account account, String password);


	protected abstract int verifyCredentials(Account account, String password);
}
