package org.dmfs.text;

/**
 * Helpers that build display texts from text components.
 */
public final class TextFormatter
{
	private TextFormatter()
	{
	}


	/**
	 * Joins the non-empty components at the given indices, in the given order, with a separator. Indices past the end of the array are skipped.
	 * 
	 * @param values
	 *            The components.
	 * @param separator
	 *            The separator between two components.
	 * @param order
	 *            The indices of the components to join.
	 * @return The joined text, <code>null</code> if no component is given.
	 * @throws FormatException
	 *             if an index is negative.
	 */
	public static String join(String[] values, String separator, int... order)
	{
		StringBuilder result = new StringBuilder();
		for (int index : order)
		{
			if (index < 0)
			{
				throw new FormatException("negative index " + index);
			}
			if (index < values.length && values[index] != null && values[index].length() > 0)
			{
				if (result.length() > 0)
				{
					result.append(separator);
				}
				result.append(values[index]);
			}
		}
		return result.length() == 0 ? null : result.toString();
	}
}
