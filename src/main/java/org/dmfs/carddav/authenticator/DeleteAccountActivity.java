/*
 * Dialog-style screen that confirms removal of the account passed as the "account" extra. onCreate
 * shows the account name, plus the label and icon of the authenticator registered for the
 * account's type. onOkClick removes the account and closes the screen; onCancelClick just closes
 * it.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.dmfs.carddav.lib.ItemIds;
import org.dmfs.carddav.lib.LayoutIds;
import org.dmfs.log.Log2;

/**
 * A dialog to delete an account.
 */
public class DeleteAccountActivity extends Activity
{

	private static final String TAG = "org.dmfs.authenticator.DeleteAccountActivity";

	private Account account;


	public void onCancelClick(View pView)
	{
		finish();
	}


	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, while the feature's drawable
		// can only be set afterwards.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(LayoutIds.deleteAccount);

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);

		// The account extra is required, since its name and type are read below.
		account = getIntent().getParcelableExtra("account");

		TextView accountName = (TextView) findViewById(ItemIds.accountName);
		if (accountName != null)
		{
			accountName.setText(account.name);
		}

		AccountManager accountManager = AccountManager.get(this);
		PackageManager packageManager = getPackageManager();

		// Scans the registered authenticators for the one whose type equals the account's; the
		// loop breaks after the first match.
		AuthenticatorDescription[] authenticatorTypes = accountManager.getAuthenticatorTypes();
		for (AuthenticatorDescription authenticatorType : authenticatorTypes)
		{
			if (TextUtils.equals(account.type, authenticatorType.type))
			{
				// we found the right Authenticator, set some values
				TextView accountType = (TextView) findViewById(ItemIds.accountType);
				ImageView accountIcon = (ImageView) findViewById(android.R.id.icon);

				try
				{
					// The label and icon are resource ids from the authenticator's own package, so
					// they are resolved through that package's ApplicationInfo. If the package is
					// missing, the error is logged and the type and icon stay unset.
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(authenticatorType.packageName, PackageManager.GET_META_DATA);
					if (accountType != null)
					{
						accountType.setText(packageManager.getText(authenticatorType.packageName, authenticatorType.labelId, applicationInfo));
					}

					if (accountIcon != null)
					{
						accountIcon.setImageDrawable(packageManager.getDrawable(authenticatorType.packageName, authenticatorType.iconId, applicationInfo));
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Log2.errorWithThrowable(TAG, "no package for authenticator " + authenticatorType.packageName + " found", e);
				}
				break;
			}
		}
	}


	public void onOkClick(View pView)
	{
		final AccountManager accountManager = AccountManager.get(this);

		accountManager.getAuthenticatorTypes();

		// Removal runs asynchronously with no callback, so the activity finishes without waiting
		// for or checking the result.
		accountManager.removeAccount(account, null, null);

		finish();
	}
}
