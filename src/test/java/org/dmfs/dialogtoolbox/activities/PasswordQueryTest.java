/*
 * OnePasswordQuery subclasses PasswordQuery: its verify waits on a static latch and then accepts
 * only the password "right". Each test types the password, calls onOkClick, then polls up to 100
 * times at 20 ms, idling the main looper, until the activity finishes. It then checks that the
 * result carries the account name and the password as the auth token. The second test keeps the
 * latch closed across controller.recreate(), so verification only finishes after the activity has
 * been rebuilt.
 */
package org.dmfs.dialogtoolbox.activities;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.CountDownLatch;

import org.dmfs.dialogtoolbox.ViewIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class PasswordQueryTest
{
	/**
	 * A password screen that accepts one password.
	 */
	public static class OnePasswordQuery extends PasswordQuery
	{
		/**
		 * Starts at count 0, so await returns at once; static so a test can replace it before
		 * verify runs, volatile so the thread running verify sees the replacement.
		 */
		static volatile CountDownLatch release = new CountDownLatch(0);


		@Override
		protected int verify()
		{
			try
			{
				release.await();
			}
			catch (InterruptedException e)
			{
				return 1;
			}
			return "right".equals(password) ? 0 : 3;
		}


		@Override
		protected void onVerifyCancelled()
		{
		}
	}


	@Test
	public void verifiedPasswordIsReturnedAsAuthToken() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnePasswordQuery.class);
		intent.putExtra("account", new Account("jane", "org.dmfs.caldav.account"));
		intent.putExtra("return", true);
		Activity activity = Robolectric.buildActivity(OnePasswordQuery.class, intent).setup().get();
		((EditText) activity.findViewById(ViewIds.password)).setText("right");

		((PasswordQuery) activity).onOkClick(null);
		// At most about 2 seconds of polling; each idle runs what verification has posted to the
		// main looper.
		for (int i = 0; i < 100 && !activity.isFinishing(); ++i)
		{
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		Intent result = Shadows.shadowOf(activity).getResultIntent();
		assertEquals("jane", result.getStringExtra("authAccount"));
		// The password typed by the user is returned unchanged as the auth token.
		assertEquals("right", result.getStringExtra("authtoken"));
	}


	@Test
	public void passwordVerifiedDuringRecreationIsReturnedAsAuthToken() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnePasswordQuery.class);
		intent.putExtra("account", new Account("jane", "org.dmfs.caldav.account"));
		intent.putExtra("return", true);
		ActivityController<OnePasswordQuery> controller = Robolectric.buildActivity(OnePasswordQuery.class, intent).setup();
		((EditText) controller.get().findViewById(ViewIds.password)).setText("right");
		// Count 1 holds verify at await until countDown below, so it is still running while the
		// activity is recreated.
		OnePasswordQuery.release = new CountDownLatch(1);

		controller.get().onOkClick(null);
		controller.recreate();
		OnePasswordQuery.release.countDown();
		// After recreate, controller.get() is the new instance, and the result is expected there.
		Activity activity = controller.get();
		for (int i = 0; i < 100 && !activity.isFinishing(); ++i)
		{
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		assertEquals("right", Shadows.shadowOf(activity).getResultIntent().getStringExtra("authtoken"));
	}
}
