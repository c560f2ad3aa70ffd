/*
 * Builds a screen in code with a title, a message and the follow-up steps for a newly set up
 * account. start packs the three values into intent extras, and onCreate reads them back. It then
 * creates each class named in the next_steps string array by reflection and adds a title, a
 * description and an optional button for each enabled step, then an OK button that closes the
 * screen.
 */
package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dmfs.caldav.lib.R;


/**
 * Shows a message and the enabled {@link NextStep}s after an account has been set up.
 */
public final class NextStepsActivity extends Activity
{
	private static final String EXTRA_TITLE = "org.dmfs.android.nextsteps.TITLE";
	private static final String EXTRA_MESSAGE = "org.dmfs.android.nextsteps.MESSAGE";
	private static final String EXTRA_ACCOUNT = "org.dmfs.android.nextsteps.ACCOUNT";


	public static void start(Context context, String title, String message, Account account)
	{
		Intent intent = new Intent(context, NextStepsActivity.class);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(EXTRA_ACCOUNT, account);
		// Starting an activity from a context that is not an activity, such as a service or the
		// application, needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra(EXTRA_TITLE));
		// The account is null if the extra is missing, and it is passed to each step as it is.
		Account account = getIntent().getParcelableExtra(EXTRA_ACCOUNT);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView message = new TextView(this);
		message.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
		layout.addView(message);
		for (String className : getResources().getStringArray(R.array.next_steps))
		{
			final NextStep step;
			try
			{
				// Each entry must name a class with a public (Context, Account) constructor. A
				// missing class or constructor, or a constructor that throws, becomes an
				// IllegalStateException, so one bad entry keeps the whole screen from opening.
				step = (NextStep) Class.forName(className).getConstructor(Context.class, Account.class).newInstance(this, account);
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException("can't create next step " + className, e);
			}
			if (!step.isEnabled())
			{
				continue;
			}
			TextView title = new TextView(this);
			title.setText(step.getTitle());
			layout.addView(title);
			TextView description = new TextView(this);
			description.setText(step.getDescription());
			layout.addView(description);
			// A button needs both a label and an intent. getIntent is called again on each click,
			// so the step can hand out a fresh intent every time.
			if (step.getActionLabel() != null && step.getIntent() != null)
			{
				Button action = new Button(this);
				action.setText(step.getActionLabel());
				action.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						startActivity(step.getIntent());
					}
				});
				layout.addView(action);
			}
		}
		// The OK button is always added last, below the steps, even when no step is enabled.
		Button done = new Button(this);
		done.setText(android.R.string.ok);
		done.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
		layout.addView(done);
		setContentView(layout);
	}
}
