/*
 * Accepts only names ending in ".log"; Log2 uses it to list log files.
 */
package org.dmfs.log;

import java.io.File;
import java.io.FilenameFilter;

final class LogFileFilter implements FilenameFilter
{
	@Override
	public boolean accept(File dir, String filename)
	{
		return filename.endsWith(".log");
	}
}
