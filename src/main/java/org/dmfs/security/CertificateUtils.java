package org.dmfs.security;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.dmfs.util.UtilsException;

import android.util.Base64;


/**
 * Certificates as strings (to store them with an account), digests and hex fingerprints.
 */
public final class CertificateUtils
{
	private CertificateUtils()
	{
	}


	/**
	 * @return The Base64 encoded DER form of the certificate, <code>null</code> for <code>null</code>.
	 */
	public static String encode(X509Certificate certificate)
	{
		if (certificate == null)
		{
			return null;
		}
		try
		{
			return Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
		}
		catch (CertificateEncodingException e)
		{
			throw new UtilsException("can't encode certificate", e);
		}
	}


	/**
	 * Reads a certificate from its Base64 encoded DER form or from PEM.
	 * 
	 * @return The certificate, <code>null</code> for <code>null</code> or an empty string.
	 */
	public static X509Certificate decode(String certificate)
	{
		if (certificate == null || certificate.trim().length() == 0)
		{
			return null;
		}
		String base64 = certificate.replaceAll("-----[A-Z ]+-----", "");
		try
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)));
		}
		catch (CertificateException e)
		{
			throw new UtilsException("can't decode certificate", e);
		}
		catch (IllegalArgumentException e)
		{
			throw new UtilsException("can't decode certificate", e);
		}
	}


	/**
	 * @return The digest of the data, <code>null</code> for no data (a photo that could not be downloaded).
	 */
	public static byte[] digest(String algorithm, byte[] data)
	{
		if (data == null)
		{
			return null;
		}
		try
		{
			return MessageDigest.getInstance(algorithm).digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new UtilsException("no digest " + algorithm, e);
		}
	}


	/**
	 * @return The bytes as upper case hex, the bytes separated by the given separator, <code>null</code> for no bytes.
	 */
	public static String toHex(String separator, byte[] data)
	{
		if (data == null)
		{
			return null;
		}
		StringBuilder result = new StringBuilder(data.length * (2 + separator.length()));
		for (int i = 0; i < data.length; ++i)
		{
			if (i > 0)
			{
				result.append(separator);
			}
			result.append(String.format("%02X", data[i] & 0xff));
		}
		return result.toString();
	}
}
