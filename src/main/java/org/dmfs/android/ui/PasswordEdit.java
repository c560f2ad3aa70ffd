package org.dmfs.android.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text field for a password. The password is not shown.
 */
public class PasswordEdit extends EditText
{

	public PasswordEdit(Context context)
	{
		this(context, null);
	}


	public PasswordEdit(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}


	/**
	 * Returns the password entered.
	 */
	public String getPassword()
	{
		return getText().toString();
	}


	public void setPassword(String password)
	{
		setText(password);
	}
}
