/*
 * Checks the string form of stored secrets and tokens. A user credentials secret becomes a typed
 * string that does not show the user name, and it is read back whole after load. A parcelled
 * OAuth2 token loads on the receiving side, and strings of the wrong type or field count raise
 * IllegalArgumentException.
 */
package org.dmfs.android.authenticator.secrets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class StoredSecretTest
{
	private final Context context = RuntimeEnvironment.getApplication();


	@Test
	public void secretRoundTripsThroughTheLoadedObfuscater()
	{
		// The password holds a comma, a backslash and a trailing minus, characters like those in
		// the split format below, to show that they survive the round trip.
		String stored = new UserCredentialsSecret(context, "jane", "pa,ss\\word-", null).toString();
		// The stored string starts with the type name and a marker, and the user name must not
		// appear in clear text.
		assertTrue(stored.startsWith("user_creds_secret:org.dmfs.ENCRYPTED_PASSWORD%"));
		assertFalse(stored.contains("jane"));

		UserCredentialsSecret secret = new UserCredentialsSecret(stored);
		secret.load(context);
		assertEquals("jane", secret.getUserName());
		assertEquals("pa,ss\\word-", secret.getPassword());
		assertNull(secret.getRealm());
	}


	@Test
	public void parcelledTokenLoadsAfterwards()
	{
		OAuth2AuthToken token = new OAuth2AuthToken(context, "access", 1234L, "calendar");
		Parcel parcel = Parcel.obtain();
		token.writeToParcel(parcel, 0);
		// The parcel is rewound before reading, otherwise createFromParcel would start after the
		// written data.
		parcel.setDataPosition(0);

		OAuth2AuthToken copy = (OAuth2AuthToken) OAuth2AuthToken.CREATOR.createFromParcel(parcel);
		copy.load(context);
		assertEquals("access", copy.getAccessToken());
		assertEquals(1234L, copy.getExpiryTime());
	}


	@Test
	public void otherTypesAndFieldCountsAreRejected()
	{
		String stored = new UserCredentialsSecret(context, "jane", "secret", "realm").toString();
		try
		{
			new OAuth2Secret(stored);
			fail("a password secret taken as OAuth2 secret");
		}
		catch (IllegalArgumentException e)
		{
			// the fallback of MMeAuthToken and OAuth2 rests on this
		}
		try
		{
			// With an expected count of two, split rejects a string that holds three fields.
			StoredSecret.split("+a,+b,-", 2);
			fail("three fields taken as two");
		}
		catch (IllegalArgumentException e)
		{
			// MMeAuthToken falls back to its three-field format on this
		}
	}
}
