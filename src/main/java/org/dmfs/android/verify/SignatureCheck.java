package org.dmfs.android.verify;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.dmfs.carddav.lib.ResourceIds;
import org.dmfs.security.CertificateUtils;

/**
 * Compares a salted SHA1 of the package name against a list of accepted values from resources.
 */
public final class SignatureCheck
{
	/**
	 * Check the signatures of the app with the specified package name.
	 * 
	 * @param context
	 *            A {@link Context} (e.g. the {@link Application} is sufficient)
	 * @param validSignaturesRes
	 *            The resource id of the string array with the valid signatures.
	 * @param packageName
	 *            The package name of the app to check.
	 * @return <code>true</code> if the signature check was positive, <code>false</code> otherwise.
	 */
	public static boolean checkSignature(Context context, int validSignaturesRes, String packageName)
	{
		Resources res = context.getResources();
		String[] validSignatures = res.getStringArray(validSignaturesRes);
		String signatureSalt = res.getString(ResourceIds.signatureSalt);

		// An empty salt or an empty signature list skips the check and returns true.
		if (!TextUtils.isEmpty(signatureSalt) && validSignatures != null && validSignatures.length > 0)
		{
			MessageDigest digest;
			String hashed;
			try
			{
				digest = MessageDigest.getInstance("SHA1");
				// getBytes() uses the platform default charset, so non-ASCII salt or package names
				// hash differently under another default.
				byte digestBytes[] = digest.digest(("IblkasdGkaho62gIVZljv" + signatureSalt + packageName).getBytes());

				hashed = CertificateUtils.toHex("", digestBytes);
			}
			catch (NoSuchAlgorithmException e)
			{
				// A missing SHA1 implementation counts as a failed check.
				return false;
			}

			// Any single match is enough; no match falls through to false.
			for (String sig : validSignatures)
			{
				if (TextUtils.equals(sig, hashed))
				{
					return true;
				}
			}
		}
		else
		{
			// no salt, just return true
			return true;
		}

		return false;
	}
}
