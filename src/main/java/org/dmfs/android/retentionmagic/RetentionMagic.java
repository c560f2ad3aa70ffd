package org.dmfs.android.retentionmagic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.dmfs.android.retentionmagic.annotations.Parameter;
import org.dmfs.android.retentionmagic.annotations.Retain;

/**
 * Sets and keeps the annotated fields of an activity or a fragment.
 */
final class RetentionMagic
{
	private RetentionMagic()
	{
	}


	/**
	 * Set the fields annotated with {@link Parameter} from the given extras or arguments, where they hold the key.
	 */
	static void init(Object target, Bundle extras)
	{
		if (extras == null)
		{
			return;
		}
		for (Field field : target.getClass().getDeclaredFields())
		{
			Parameter parameter = field.getAnnotation(Parameter.class);
			if (parameter != null && extras.containsKey(parameter.key()))
			{
				set(target, field, extras.get(parameter.key()));
			}
		}
	}


	/**
	 * Set the fields annotated with {@link Retain} from the saved state, or, if there is none, the permanent ones from the preferences.
	 */
	static void restore(Object target, Bundle state, SharedPreferences preferences)
	{
		for (Field field : target.getClass().getDeclaredFields())
		{
			Retain retain = field.getAnnotation(Retain.class);
			if (retain == null)
			{
				continue;
			}
			String key = key(field, retain);
			if (state != null && state.containsKey(key))
			{
				set(target, field, state.get(key));
			}
			else if (state == null && retain.permanent() && preferences.contains(key))
			{
				String value = preferences.getString(key, null);
				Class<?> type = field.getType();
				Object converted = type == int.class || type == Integer.class ? Integer.valueOf(value)
					: type == long.class || type == Long.class ? Long.valueOf(value)
					: type == boolean.class || type == Boolean.class ? Boolean.valueOf(value)
					: type == float.class || type == Float.class ? Float.valueOf(value)
					: type == double.class || type == Double.class ? Double.valueOf(value) : value;
				if (!(converted instanceof String) || type.isAssignableFrom(String.class))
				{
					set(target, field, converted);
				}
			}
		}
	}


	/**
	 * Keep the fields annotated with {@link Retain} in the given state, and the permanent ones in the preferences.
	 */
	static void store(Object target, Bundle state, SharedPreferences preferences)
	{
		SharedPreferences.Editor editor = null;
		for (Field field : target.getClass().getDeclaredFields())
		{
			Retain retain = field.getAnnotation(Retain.class);
			if (retain == null)
			{
				continue;
			}
			String key = key(field, retain);
			Object value = get(target, field);
			if (value instanceof Parcelable)
			{
				state.putParcelable(key, (Parcelable) value);
			}
			else if (value instanceof String || value == null)
			{
				state.putString(key, (String) value);
			}
			else
			{
				state.putSerializable(key, (Serializable) value);
			}
			if (retain.permanent())
			{
				editor = editor == null ? preferences.edit() : editor;
				editor.putString(key, value == null ? null : value.toString());
			}
		}
		if (editor != null)
		{
			editor.apply();
		}
	}


	private static String key(Field field, Retain retain)
	{
		return retain.key().length() == 0 ? field.getName() : retain.key();
	}


	private static void set(Object target, Field field, Object value)
	{
		try
		{
			field.setAccessible(true);
			field.set(target, value);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException("can not set " + field, e);
		}
	}


	private static Object get(Object target, Field field)
	{
		try
		{
			field.setAccessible(true);
			return field.get(target);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException("can not read " + field, e);
		}
	}
}
