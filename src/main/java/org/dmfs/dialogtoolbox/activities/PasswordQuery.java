package org.dmfs.dialogtoolbox.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.dmfs.dialogtoolbox.ResourceIds;
import org.dmfs.dialogtoolbox.StringIds;
import org.dmfs.dialogtoolbox.ViewIds;
import org.dmfs.notify.NotificationBuilder;

/**
 * Query for a password or just for confirmation. Optionally verify the password.
 * 
 * 
 */
public abstract class PasswordQuery extends AccountAuthenticatorActivity
{
	/**
	 * Dialog ids for showDialog and onCreateDialog. They only need to be distinct.
	 */
	private static final String TAG = "org.dmfs.dialogtoolbox.activities.PasswordQuery";

	private static final int DIALOG_ID_VERIFYING = 1;
	private static final int DIALOG_ID_EMPTY_PASSWORD = 2;
	private static final int DIALOG_ID_AUTHENTICATION_FAILED = 3;
	private static final int DIALOG_ID_CANCELED = 4;

	/**
	 * Whether the activity was invoked just for confirmation. In that case only a boolean result is returned.
	 */
	private boolean confirmMode;

	/**
	 * Whether an auth token should be returned or not.
	 */
	private boolean returnAuthToken;

	/**
	 * The account which credentials are requested for, provided by the intent.
	 */
	Account account;

	/**
	 * The password.
	 */
	String password;

	/**
	 * The password field.
	 */
	private EditText passwordField;

	/**
	 * The thread that executes the verification in background.
	 */
	VerifyThread verifyThread;

	/**
	 * All results are posted to this handler, which makes sure that they will be run in the UI thread.
	 */
	Handler uiHandler;

	/**
	 * The id of a notification to cancel after a successful verification, or -1.
	 */
	private int notificationId;


	/**
	 * Overwrite this method to verify the entered password.
	 * 
	 * @return The result status code of the verification, 0 on success, 4 if the user canceled.
	 */
	protected abstract int verify();


	/**
	 * Runs on the UI thread after a cancelled verification has finished. It does nothing here.
	 */
	protected static void onVerifyFinished()
	{
	}


	/**
	 * Called by VerifyThread.cancel, at most once for each thread.
	 */
	protected abstract void onVerifyCancelled();


	/**
	 * Handle the result from the VerifyThread. Depending on the result either a dialog is shown or the activity finishes
	 * with a result intent. On success an optional notification is cancelled.
	 * 
	 * @param result
	 *            The status code of the verification.
	 */
	final void handleResult(int result)
	{
		// The thread posts its result as its last step, so this join normally returns at once.
		// When the cancel button calls in with 4 while verify is still running, the join blocks
		// the UI thread until verify returns.
		if (verifyThread != null)
		{
			try
			{
				/*
				 * Join just to make sure the thread is dead.
				 */
				verifyThread.join();
			}
			catch (InterruptedException e)
			{
				Log.e(TAG, "thread canceled");
			}

			removeDialog(DIALOG_ID_VERIFYING);
			verifyThread = null;
		}

		// Codes: 0 means success, 1 means cancelled, 2 means empty password, 3 means
		// authentication failed, and 4 means cancelled by the user. Any other code leaves the
		// activity open and shows nothing.
		switch (result)
		{
			case 1:
				if (!confirmMode)
				{
					showDialog(DIALOG_ID_CANCELED);
					break;
				}

				// in confirm mode fall through and return a negative result
			case 0:
				// The notification is cancelled and the toast shown only after a real success
				// outside confirm mode.
				if (!confirmMode && result == 0)
				{
					Account account = this.account;
					String password = this.password;

					// cancel notification
					if (notificationId != -1)
					{
						NotificationBuilder.cancel(this, notificationId);
					}

					Toast.makeText(getApplicationContext(), StringIds.verificationSucceeded, Toast.LENGTH_LONG).show();
				}

			// Codes 0 and 4, plus 1 in confirm mode, end here. booleanResult is true only for 0.
			// Code 4 gives RESULT_CANCELED and the others give RESULT_OK.
			case 4:
				Intent res = new Intent();

				if (confirmMode)
				{
					res.putExtra("booleanResult", result == 0);
				}
				else
				{
					res.putExtra("authAccount", account.name);
					res.putExtra("accountType", account.type);

					// The password is returned as the auth token only on success and only when
					// "return" was requested.
					if (returnAuthToken && result == 0)
					{
						res.putExtra("authtoken", password);
					}
				}

				setAccountAuthenticatorResult(res.getExtras());
				setResult(result == 4 ? RESULT_CANCELED : RESULT_OK, res);
				finish();
				break;

			case 2:
				showDialog(DIALOG_ID_EMPTY_PASSWORD);
				break;

			case 3:
				showDialog(DIALOG_ID_AUTHENTICATION_FAILED);
				break;

			default:
				break;
		}
	}


	/**
	 * Invoked by the cancel button, this method triggers a "canceled by the user" result.
	 * 
	 * @param v
	 */
	public void onCancelClick(View v)
	{
		handleResult(4);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.passwordQueryLayout);

		// A verification still running from before a configuration change is taken over here.
		verifyThread = (VerifyThread) getLastNonConfigurationInstance();

		Intent intent = getIntent();

		// The icon may be given as a resource name in the app's package or as an int id. A failing
		// lookup is ignored and keeps the layout's icon.
		if (intent.getStringExtra("icon") != null)
		{
			try
			{
				((ImageView) findViewById(android.R.id.icon)).setImageResource(getResources().getIdentifier(
					getApplicationInfo().packageName + ":" + intent.getStringExtra("icon"), null, null));
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			int iconId = intent.getIntExtra("icon", -1);

			if (iconId >= 0)
			{
				((ImageView) findViewById(android.R.id.icon)).setImageResource(iconId);
			}
		}

		if (intent.getStringExtra("label") != null)
		{
			((TextView) findViewById(ViewIds.label)).setText(intent.getStringExtra("label"));
		}
		else
		{
			int labelId = intent.getIntExtra("label", -1);

			if (labelId >= 0)
			{
				((TextView) findViewById(ViewIds.label)).setText(labelId);
			}
		}

		account = intent.getParcelableExtra("account");
		((TextView) findViewById(ViewIds.accountName)).setText(account.name);
		password = intent.getStringExtra("password");
		if (savedInstanceState != null)
		{
			password = savedInstanceState.getString("password");
		}
		confirmMode = intent.getBooleanExtra("confirm", false);
		returnAuthToken = intent.getBooleanExtra("return", false);
		passwordField = (EditText) findViewById(ViewIds.password);

		// The notification id may arrive as a string or an int. An unparsable string or a missing
		// extra gives -1, which means there is nothing to cancel.
		if (intent.getStringExtra("org.dmfs.PasswordQuery.notificationId") != null)
		{
			try
			{
				notificationId = Integer.parseInt(intent.getStringExtra("org.dmfs.PasswordQuery.notificationId"));
			}
			catch (Exception e)
			{
				notificationId = -1;
			}
		}
		else
		{
			notificationId = intent.getIntExtra("org.dmfs.PasswordQuery.notificationId", -1);
		}

		if (password != null)
		{
			passwordField.setText(password);
		}

		uiHandler = new Handler();

		// check if rotating the screen
		if (verifyThread != null)
		{
			// update the result target
			verifyThread.setResultTarget(this);

			// show a progress dialog
			showDialog(DIALOG_ID_VERIFYING);
		}
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_ID_VERIFYING:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(StringIds.verifying));
				progressDialog.setIndeterminate(true);
				// Cancelling the dialog cancels the thread and waits for it in
				// PasswordQueryCancelListener.
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new PasswordQueryCancelListener(this));
				dialog = progressDialog;
				break;

			case DIALOG_ID_EMPTY_PASSWORD:
			case DIALOG_ID_AUTHENTICATION_FAILED:
			case DIALOG_ID_CANCELED:
				String message = null;

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(StringIds.alertTitle)).setIcon(
					android.R.drawable.ic_dialog_alert);

				switch (id)
				{
					case DIALOG_ID_EMPTY_PASSWORD:
						message = getString(StringIds.emptyPassword);
						break;

					case DIALOG_ID_AUTHENTICATION_FAILED:
						message = getString(StringIds.authenticationFailed);
						break;

					case DIALOG_ID_CANCELED:
						message = getString(StringIds.canceled);
						break;
				}

				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, new DismissClickListener(this));
				dialog = builder.create();
				break;

			default:
		}

		return dialog;
	}


	/**
	 * This method is called when the OK button is pressed. It starts the verification in background.
	 * 
	 * @param v
	 */
	public void onOkClick(View v)
	{
		// Only one verification runs at a time. Further clicks are ignored while it is running.
		if (verifyThread == null)
		{
			showDialog(DIALOG_ID_VERIFYING);

			// The password must be read before the thread starts, because verify runs on that
			// thread.
			password = passwordField.getText().toString();

			verifyThread = new VerifyThread(this);
			verifyThread.setResultTarget(this);
			verifyThread.start();
		}
	}


	@Override
	public Object onRetainNonConfigurationInstance()
	{
		if (verifyThread != null)
		{
			// Detach the old instance. The new instance attaches itself in onCreate, and a result
			// arriving in between is dropped.
			verifyThread.setResultTarget(null);
		}

		return verifyThread;
	}


	/**
	 * Save the password.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (verifyThread != null)
		{
			/*
			 * Kill dialog so the activity can be recreated.
			 */
			removeDialog(DIALOG_ID_VERIFYING);
		}

		outState.putString("password", password);
	}
}
