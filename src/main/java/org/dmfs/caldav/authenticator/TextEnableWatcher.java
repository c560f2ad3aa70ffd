/*
 * Keeps the login activity's OK button enabled only while the username is not empty and no error
 * text is shown.
 */
package org.dmfs.caldav.authenticator;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

final class TextEnableWatcher implements TextWatcher
{
	final AuthenticatorActivity activity;


	TextEnableWatcher(AuthenticatorActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void afterTextChanged(Editable s)
	{
		// The rule runs after each text change. Typing "a" with the error text visible leaves the
		// button disabled, and clearing the field disables it too.
		this.activity.okButton.setEnabled(!TextUtils.isEmpty(this.activity.usernameField.getText().toString()) && this.activity.errorText.getVisibility() != View.VISIBLE);

	}


	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}


	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
