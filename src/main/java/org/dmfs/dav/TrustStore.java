/*
 * Holds trusted certificates in a BKS key store backed by a file in the app's files directory. The
 * store is loaded in the constructor and written back only by save(). Each instance derives the
 * store password once from keyPassword and the Context through an encrypt call, and the same
 * derivation is needed to read a file written earlier.
 */
package org.dmfs.dav;

import android.content.Context;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.dmfs.android.authenticator.obfuscation.Base64XorObfuscater;
import org.dmfs.security.CertificateUtils;

/**
 * A {@link KeyStore} for trusted certificates.
 * 
 */
public final class TrustStore
{

	private final static String keyPassword = Base64.encodeToString("873gfbiusbflaasd".getBytes(), 0);

	public final KeyStore keyStore;
	private final File trustStoreFile;
	private final char[] storePassword;


	public TrustStore(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		storePassword = new Base64XorObfuscater().encrypt(context, keyPassword, "7gZp\u00F6iEB\u00D6DSJbzfTcosaudf").toCharArray();
		keyStore = KeyStore.getInstance("BKS");
		trustStoreFile = new File(context.getFilesDir(), "truststore.bks");
		// When there is no file yet, load(null, ...) starts an empty store, and the file is first
		// created by save().
		if (!trustStoreFile.isFile())
		{
			keyStore.load(null, storePassword);
		}
		else
		{
			InputStream in = new FileInputStream(trustStoreFile);
			try
			{
				keyStore.load(in, storePassword);
			}
			finally
			{
				in.close();
			}
		}
	}


	/**
	 * Explicitly add a trusted {@link X509Certificate}.
	 * 
	 * @param certificate
	 * @return This {@link TrustStore} for chaining.
	 * @throws KeyStoreException
	 */
	public final TrustStore addCertificate(X509Certificate certificate) throws KeyStoreException
	{
		// The alias is the NO_WRAP Base64 of the MD5 digest of the certificate's encoded subject
		// name. A second certificate with the same subject therefore replaces the earlier entry.
		// The change stays in memory until save() is called.
		keyStore.setEntry(
			Base64.encodeToString(
				CertificateUtils.digest("MD5", certificate.getSubjectX500Principal().getEncoded()),
				2),

			new KeyStore.TrustedCertificateEntry(certificate), new KeyStore.PasswordProtection(null));
		return this;
	}


	/**
	 * Save the {@link TrustStore}. You should call this after adding {@link X509Certificate}s.
	 * 
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public final void save() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		OutputStream out = new FileOutputStream(trustStoreFile);
		try
		{
			// Replaces the whole file with the current store contents, and the finally block
			// closes the stream even if storing fails.
			keyStore.store(out, storePassword);
		}
		finally
		{
			out.close();
		}
	}
}
