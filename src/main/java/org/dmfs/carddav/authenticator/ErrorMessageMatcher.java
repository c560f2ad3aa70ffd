package org.dmfs.carddav.authenticator;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.carddav.lib.ResourceArrays;

/**
 * Matches an error message against an array of patterns defined in <code>arrays.xml</code>. If a pattern matches the corresponding error message will be
 * returned.
 * 
 */
public enum ErrorMessageMatcher
{
	INSTANCE;

	private Pattern[] patterns;

	public String getErrorMessage(Context context, String errorToMatch)
	{
		final Resources r = context.getResources();

		if (patterns == null)
		{
			/*
			 * We lazyly load and compile the patterns the first time called.
			 */
			final String[] patterns = r.getStringArray(ResourceArrays.errorPatterns);
			final int length = patterns.length;
			this.patterns = new Pattern[length];
			for (int i = 0; i < length; i++)
			{
				this.patterns[i] = Pattern.compile(patterns[i]);
			}
		}

		final Pattern[] patterns = this.patterns;

		// get corresponding messages
		final String[] messages = r.getStringArray(ResourceArrays.errorMessages);

		final int length = patterns.length;
		for (int i = 0; i < length; i++)
		{
			final Matcher matcher = patterns[i].matcher(errorToMatch);
			if (matcher.matches())
			{
				/*
				 * If the corresponding message contains '%', we consider it a format string an try to format it. In this case all groups of the matcher are
				 * assumed to be arguments for the format string.
				 */
				final String message = messages[i];
				if (message.contains("%"))
				{
					final String[] arguments = new String[matcher.groupCount()];
					for (int j = 0, count = arguments.length; j < count; j++)
					{
						arguments[j] = matcher.group(j + 1);
					}
					return String.format(Locale.ENGLISH, message, (Object[]) arguments);
				}
				else
				{
					return message;
				}
			}
		}

		return null;
	}
}
