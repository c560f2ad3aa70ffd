package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;


/**
 * A step the user may take after an account has been set up. {@link NextStepsActivity} creates the steps named in the string array
 * <code>next_steps</code> with the constructor <code>(Context, Account)</code>.
 */
public abstract class NextStep
{
	protected final Context context;

	protected final Account account;


	public NextStep(Context context, Account account)
	{
		this.context = context;
		this.account = account;
	}


	/**
	 * Whether this step applies, only enabled steps are shown.
	 */
	public abstract boolean isEnabled();


	public abstract String getTitle();


	public abstract String getDescription();


	/**
	 * The label of the button that starts {@link #getIntent()}, or <code>null</code> for no button.
	 */
	public abstract String getActionLabel();


	public abstract Intent getIntent();
}
