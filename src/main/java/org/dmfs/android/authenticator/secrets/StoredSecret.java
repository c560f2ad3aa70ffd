package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.dmfs.android.authenticator.obfuscation.ObfuscaterLoader;

/**
 * A secret that is stored with an account (as the account's password in the AccountManager). Its fields are joined, obfuscated by the obfuscater that
 * {@link ObfuscaterLoader} loads and prefixed by the type of the secret. {@link #toString()} returns this storable form, {@link #StoredSecret(String)} takes it
 * back and {@link #load(Context)} restores the fields.
 */
public abstract class StoredSecret implements Parcelable
{
	/**
	 * The obfuscated fields.
	 */
	private String data;

	/**
	 * Whether {@link #parse(String)} has been called with the cleartext of {@link #data}.
	 */
	private boolean loaded;


	protected StoredSecret()
	{
	}


	/**
	 * Create a secret from the given fields. <code>null</code> fields are kept as <code>null</code>.
	 */
	protected StoredSecret(Context context, Object... fields)
	{
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < fields.length; ++i)
		{
			if (i > 0)
			{
				joined.append(',');
			}
			if (fields[i] == null)
			{
				joined.append('-');
			}
			else
			{
				joined.append('+').append(fields[i].toString().replace("\\", "\\\\").replace(",", "\\,"));
			}
		}
		data = ObfuscaterLoader.INSTANCE.encrypt(context, joined.toString());
		loaded = true;
	}


	/**
	 * Take a secret in the form that {@link #toString()} returns. The fields are available after {@link #load(Context)}.
	 * 
	 * @throws IllegalArgumentException
	 *             if the data is not a secret of this type.
	 */
	protected StoredSecret(String data)
	{
		String prefix = getType() + ":";
		if (data == null || !data.startsWith(prefix))
		{
			throw new IllegalArgumentException("not a " + getType());
		}
		this.data = data.substring(prefix.length());
	}


	/**
	 * Decrypt the secret and restore its fields.
	 */
	public void load(Context context)
	{
		if (!loaded)
		{
			parse(ObfuscaterLoader.INSTANCE.decrypt(context, data));
			loaded = true;
		}
	}


	/**
	 * Returns the type of this secret. It prefixes the stored form.
	 */
	public abstract String getType();


	/**
	 * Restore the fields from the cleartext. Use {@link #split(String, int)}.
	 */
	protected abstract void parse(String cleartext);


	/**
	 * Split a cleartext into its fields.
	 * 
	 * @throws IllegalArgumentException
	 *             if the text doesn't hold exactly <code>count</code> fields.
	 */
	protected static String[] split(String data, int count)
	{
		ArrayList<String> fields = new ArrayList<String>();
		int len = data.length();
		int i = 0;
		while (i < len)
		{
			char marker = data.charAt(i++);
			StringBuilder field = new StringBuilder();
			while (i < len && data.charAt(i) != ',')
			{
				char c = data.charAt(i++);
				field.append(c == '\\' && i < len ? data.charAt(i++) : c);
			}
			if (marker == '-' && field.length() == 0)
			{
				fields.add(null);
			}
			else if (marker == '+')
			{
				fields.add(field.toString());
			}
			else
			{
				throw new IllegalArgumentException("malformed secret");
			}
			if (i < len && ++i == len)
			{
				// a trailing separator: an empty last field
				throw new IllegalArgumentException("malformed secret");
			}
		}
		if (fields.size() != count)
		{
			throw new IllegalArgumentException("expected " + count + " fields, found " + fields.size());
		}
		return fields.toArray(new String[count]);
	}


	public void readFromParcel(Parcel in)
	{
		data = in.readString();
		loaded = false;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(data);
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	/**
	 * Returns the form to store, the type and the obfuscated fields.
	 */
	@Override
	public String toString()
	{
		return getType() + ":" + data;
	}
}
