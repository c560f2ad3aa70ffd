/*
 * Checks the certificate prompt in two ways: once with a hand-built notification intent and a
 * keytool-made certificate whose name differs from the intent's host, and once against a TLS
 * Radicale whose rejected certificate is taken from the sync's own exception. Each path builds
 * AcceptCertificateActivity, clicks a button of the latest AlertDialog and idles the main looper
 * before reading the trust store or the account's user data. The private sync helper runs one
 * contacts sync with the password auth handler, and selfSigned pulls the certificate out of a
 * temporary PKCS12 keystore written by keytool.
 */
package org.dmfs.carddav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.dmfs.android.authenticator.AuthMethod;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.authenticator.AcceptCertificateActivity;
import org.dmfs.carddav.lib.R;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.dav.HttpClientTestRunner;
import org.dmfs.dav.Radicale;
import org.dmfs.dav.TrustStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.android.contacts.ContactsProvider;


/**
 * The sync's "untrusted certificate" notification opens a dialog; accepting puts the certificate into the trust store, and a certificate for
 * another host name turns the host name check of the account off.
 */
@RunWith(HttpClientTestRunner.class)
public class AcceptCertificateTest
{
	@Test
	public void acceptingStoresTheCertificate() throws Exception
	{
		Security.addProvider(new BouncyCastleProvider());
		Context context = RuntimeEnvironment.getApplication();
		Account account = new Account("Home", context.getString(R.string.account_type));
		shadowOf(AccountManager.get(context)).addAccount(account);
		X509Certificate certificate = selfSigned("server.invalid");

		// the intent of the notification
		Intent intent = new Intent("org.dmfs.carddav.authenticator.ACCEPT_CERTIFICATE", Uri.parse("https://127.0.0.1:5232/"));
		intent.setPackage(context.getPackageName());
		intent.putExtra("org.dmfs.ACCOUNT", account);
		intent.putExtra("org.dmfs.CERT", certificate);
		// Resolving against the app's manifest proves that the action, the https data and the
		// package select AcceptCertificateActivity before the activity is built.
		ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
		assertEquals(AcceptCertificateActivity.class.getName(), target.activityInfo.name);

		// setup() runs create, start and resume, and the prompt that getLatestDialog returns is
		// shown during those steps.
		AcceptCertificateActivity activity = Robolectric.buildActivity(AcceptCertificateActivity.class, intent).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Work the click posts to the main thread runs here, before the trust store and user data
		// are read.
		ShadowLooper.idleMainLooper();

		assertNotNull(new TrustStore(context).keyStore.getCertificateAlias(certificate));
		// User data holds strings, so the flag is compared as the string true.
		assertEquals("true", AccountManager.get(context).getUserData(account, "no_hostname_verification"));
		assertTrue(activity.isFinishing());
	}


	/**
	 * A sync that meets the server's self-signed certificate: the prompt, started with the intent that BaseSyncAdapter builds, stores nothing on
	 * Decline, and on Accept the next sync gets through.
	 */
	@Test
	public void acceptLetsTheNextSyncThroughDeclineDoesNot() throws Exception
	{
		Radicale radicale = Radicale.tls("bob:pw");
		try
		{
			radicale.mkaddressbook("/bob/contacts/", "bob", "pw", "Contacts");
			ContactsProvider.register();
			Context context = RuntimeEnvironment.getApplication();
			AccountManager accountManager = AccountManager.get(context);
			Account account = new Account("bob", context.getString(R.string.account_type));
			shadowOf(accountManager).addAccount(account);
			accountManager.setUserData(account, "URL", radicale.baseUrl + "/bob/contacts/");
			accountManager.setUserData(account, "USER", "bob");
			accountManager.setUserData(account, "authtoken_type", "password:");
			accountManager.setPassword(account, new UserCredentialsSecret(context, "bob", "pw", null).toString());

			// Decline comes first on purpose: the second round's assertThrows proves that Decline
			// stored nothing, and it would fail if Accept had already run.
			for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE })
			{
				// the sync try and the prompt's intent as BaseSyncAdapter builds them
				SSLException failure = assertThrows(SSLException.class, () -> sync(context, account));
				Intent intent = new Intent("org.dmfs.carddav.authenticator.ACCEPT_CERTIFICATE");
				intent.setPackage(context.getPackageName());
				intent.putExtra("org.dmfs.ACCOUNT", account);
				intent.setData(Uri.parse(accountManager.getUserData(account, "URL")));
				// The cast relies on the cause chain SSLException, one intermediate cause, then
				// CertPathValidatorException; the first certificate of an X.509 path is the
				// server's own, which is what the prompt offers to store.
				intent.putExtra("org.dmfs.CERT",
					(Serializable) ((CertPathValidatorException) failure.getCause().getCause()).getCertPath().getCertificates().get(0));

				Robolectric.buildActivity(AcceptCertificateActivity.class, intent).setup();
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
				ShadowLooper.idleMainLooper();
			}
			// After Accept the same sync returns true, so the stored certificate now passes
			// validation.
			assertTrue(sync(context, account));
			// Unlike the first test the flag stays unset, so accepting this server's certificate
			// left the host name check on.
			assertNull(accountManager.getUserData(account, "no_hostname_verification"));
		}
		finally
		{
			// The server is shut down even when an assertion above fails.
			radicale.stop();
		}
	}


	/**
	 * Runs one contacts sync with the auth handler of the password method; a TLS rejection escapes
	 * as an exception, which the assertThrows above depends on.
	 */
	private static boolean sync(Context context, Account account) throws Exception
	{
		return new SyncAdapter(context).performAccountSync(account, new Bundle(), "com.android.contacts",
			AuthMethod.get(context, "password:").createRequestForAccount(context, account).getAuthHandler(context));
	}


	private static X509Certificate selfSigned(String hostName) throws Exception
	{
		File file = File.createTempFile("cert", ".p12");
		// The empty temp file is removed so that keytool creates the keystore itself instead of
		// meeting an existing empty file.
		file.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
			"-keysize", "2048", "-dname", "CN=" + hostName, "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass",
			"changeit").inheritIO().start();
		// A nonzero exit code means keytool wrote no keystore, and the test stops here.
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file))
		{
			keyStore.load(in, "changeit".toCharArray());
		}
		// Only the certificate is kept; genkeypair made it self-signed, with the given host name
		// as its CN.
		file.delete();
		return (X509Certificate) keyStore.getCertificate("server");
	}
}
