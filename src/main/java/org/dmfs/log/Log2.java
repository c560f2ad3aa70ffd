package org.dmfs.log;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * A log class that logs to file and/or logcat.
 * 
 */
public final class Log2
{

	/**
	 * Character representation for ERROR level
	 */
	private final static char chE = 'E';

	/**
	 * Character representation for WARNING level
	 */
	private final static char chW = 'W';

	/**
	 * Character representation for INFO level
	 */
	private final static char chI = 'I';

	/**
	 * Character representation for DEBUG level
	 */
	private final static char chD = 'D';

	/**
	 * Character representation for VERBOSE level
	 */
	private final static char chV = 'V';

	/**
	 * Character representation for ASSERT level
	 */
	private final static char chA = 'A';

	/**
	 * Character representation for an unknown level
	 */
	private final static char chN = '-';

	/**
	 * Level representation, starting at level 2 (V)
	 */
	private final static char[] levelChars = new char[]
	{ chV, chD, chI, chW, chE, chA };

	/**
	 * The minimum log level that is displayed in logcat. Note that the default level (if setMinLevel() is not called) is VERBOSE.
	 */
	private static ThreadLocal<Integer> minLevel = new MinLevel();

	/**
	 * The minimum log level that is logged to the log file.
	 */
	private final static ThreadLocal<Integer> fileLevel = new FileLevel();

	/**
	 * The stream to which all data is written. This is set by calling openLogFile() or startLog(). If not set (the default) the log file won't be written.
	 */
	private final static ThreadLocal<BufferedWriter> writer = new ThreadLocal<BufferedWriter>();

	/**
	 * Specifies how often the file is flushed in terms of written records. A flush interval of 0 means the stream is not flushed at all.
	 */
	private final static ThreadLocal<Integer> flushInterval = new FlushIntervalHolder();

	/**
	 * This is a an internal counter that is required for flushing the stream.
	 */
	private final static ThreadLocal<Integer> flushCounter = new FlushCounter();

	/**
	 * Log a message.
	 * 
	 * @param level
	 *            The level.
	 * @param tag
	 *            A short tag that identifies the subsystem that logged the message.
	 * @param message
	 *            The message.
	 * @return The number of bytes written to Logcat.
	 */

	private static int log(int level, String tag, String message)
	{
		// The file check and the logcat check are independent. The result is 0 when the record
		// only went to the file.
		int ret = 0;

		if (level >= fileLevel.get())
		{
			BufferedWriter license = writer.get();
			if (license != null)
			{
				try
				{
					Time time = new Time(Time.TIMEZONE_UTC);
					time.setToNow();
					// The level char index is level minus Log.VERBOSE, e.g. Log.WARN (5) gives
					// index 3, 'W'. Levels outside VERBOSE..ASSERT print '-'.
					license.write(String.format("%s %c %s %s\n", time.format2445(),
							level >= Log.VERBOSE && level <= Log.ASSERT ? levelChars[level - Log.VERBOSE] : chN, tag, message));

					// flush if required

					if (flushInterval.get() > 0)
					{
						// With interval 3 the counter runs 1, 2, 0, so every third record is
						// flushed. With interval 0 this block is skipped and records reach disk
						// only on close.
						flushCounter.set((flushCounter.get() + 1) % flushInterval.get());
						if (flushCounter.get() == 0)
						{
							// flush counter wrapped to 0, then flush
							license.flush();
						}
					}
				}
				catch (IOException e)
				{
					// ignore errors
					e.printStackTrace();
				}
			}
		}

		// Uses the per-thread logcat threshold, so setMinLevel(Log.ASSERT) lets only ASSERT
		// records through.
		if (level >= minLevel.get())
		{
			ret = Log.println(level, tag, message);
		}

		return ret;
	}

	/**
	 * Log a verbose message.
	 * 
	 * @param tag
	 *            A short tag that identifies the subsystem that logged the action.
	 * @param message
	 *            The message.
	 * @return the number of bytes written to Logcat.
	 */
	public static int verbose(String tag, String message)
	{
		return log(Log.VERBOSE, tag, message);
	}

	/**
	 * Log a verbose message with an associated Throwable.
	 * 
	 * @param tag
	 *            A short tag that identifies the subsystem that logged the action.
	 * @param message
	 *            The message.
	 * @param thr
	 *            An Exception.
	 * @return The number of bytes written to Logcat.
	 */
	public static int verboseWithThrowable(String tag, String message, Throwable thr)
	{
		int ret = 0;
		// Checking first avoids building the stack trace string when nothing would be logged.
		if (isLoggable(tag, Log.VERBOSE))
		{
			ret = log(Log.VERBOSE, tag, message + '\n' + stackTraceOf(thr));
		}
		return ret;
	}

	/**
	 * A null throwable gives an empty string, so the message then ends in a bare newline.
	 */
	private static String stackTraceOf(Throwable thr)
	{
		String stack;
		if (thr == null)
		{
			stack = "";
		}
		else
		{
			StringWriter writer = new StringWriter();
			PrintWriter printer = new PrintWriter(writer);
			thr.printStackTrace(printer);
			stack = writer.toString();
		}
		return stack;
	}

	/**
	 * Close the current logfile. This method is called automatically when a new log file is opened.
	 * 
	 * @throws IOException
	 */
	public synchronized static void closeLogFile() throws IOException
	{
		// Affects only the calling thread's writer. It is removed after closing so later records
		// are not written to a closed stream.
		BufferedWriter out = writer.get();
		if (out != null)
		{
			out.close();
			writer.remove();
		}
	}

	/**
	 * Sets the minimum log level required to log the message to logcat. The default logging level is <code>Log.VERBOSE</code>. A value of
	 * <code>Log.ASSERT</code> does effectively disable logging to logcat. It doesn't affect the log file, if enabled.
	 * 
	 * @param level
	 *            A log level, e.g. <code>Log.DEBUG</code> or <code>Log.INFO</code>
	 */
	public static void setMinLevel(int level)
	{
		// Only 0..Log.ASSERT is accepted. Anything else throws IllegalArgumentException.
		if (level >= 0 && level <= Log.ASSERT)
		{
			minLevel.set(level);
		}
		else
		{
			throw new IllegalArgumentException("Invalid log level: " + level);
		}
	}

	/**
	 * Delete the oldest log files in the application's private dir.
	 * 
	 * @param ctx
	 *            A Context.
	 * @param keep
	 *            The number of newest files to keep.
	 */
	public static void deleteOldLogs(Context ctx, int keep)
	{
		String[] files = listLogFiles(ctx);
		// Names are sorted ascending, so files from startLog go oldest first by their timestamp
		// prefix. Example: 5 files with keep 2 delete indices 2, 1 and 0. A keep of at least the
		// file count deletes nothing.
		for (int i = files.length - keep - 1; i >= 0; i--)
		{
			new File(ctx.getFilesDir(), files[i]).delete();
		}
	}

	/**
	 * Start logging into a logfile in the application's private dir. The file name is prefixed with the current time. If the file already exists new records
	 * are appended, otherwise it will be created.
	 * 
	 * @param ctx
	 *            A Context.
	 * @param name
	 *            The name of the log file without timestamp and extension.
	 * @throws IOException
	 */
	public static void startLog(Context ctx, String name) throws IOException
	{
		// The file becomes "<UTC timestamp>-<name>.log", opened in append mode.
		Time time = new Time(Time.TIMEZONE_UTC);
		time.setToNow();
		openLogFile(ctx, time.format2445() + "-" + name, true);
	}

	/**
	 * Opens a log file in the application's private dir and uses it for logging. Any previously opened log file is closed.
	 * 
	 * @param ctx
	 *            A Context.
	 * @param name
	 *            The name of the log file without the ".log" extension.
	 * @param append
	 *            <code>true</code> to append to an existing file, <code>false</code> to overwrite it.
	 */
	public synchronized static void openLogFile(Context ctx, String name, boolean append) throws IOException
	{
		// if there's already a log file opened close it

		closeLogFile();

		// create a log stream

		writer.set(new BufferedWriter(new OutputStreamWriter(ctx.openFileOutput(name + ".log", append ? Context.MODE_APPEND : Context.MODE_PRIVATE))));
	}

	/**
	 * Check whether logging is enabled for a specific level.
	 * 
	 * @param tag
	 *            A tag that identifies the subsystem.
	 * @param level
	 *            A log level.
	 * @return true if logging for that level is enabled, false otherwise. Note that logging to file is ineffective if no log file has been opened with
	 *         openLogFile() or startLog().
	 */
	public static boolean isLoggable(String tag, int level)
	{
		// True whenever the file level admits the level, even with no file open. Otherwise the tag
		// is cut to its last 23 characters, the longest tag Log.isLoggable accepts.
		int l = tag.length();
		boolean ret = level >= fileLevel.get();

		if (!ret && level >= minLevel.get())
		{
			ret = Log.isLoggable(l > 23 ? tag.substring(l - 23, l) : tag, level);
		}

		return ret;
	}

	/**
	 * List all log files in the app's internal files directory.
	 * 
	 * @param ctx
	 *            A Context.
	 * @return The log files.
	 */
	public static String[] listLogFiles(Context ctx)
	{
		// File.list returns null if the directory can't be read, and that null is passed on. The
		// sort is plain lexicographic.
		String[] files = ctx.getFilesDir().list(new LogFileFilter());
		if (files != null)
		{
			Arrays.sort(files);
		}
		return files;
	}

	/**
	 * Log a debug message.
	 * 
	 * @param tag
	 *            A short tag that identifies the subsystem that logged the action.
	 * @param message
	 *            The message.
	 * @return the number of bytes written to Logcat.
	 */
	public static int debug(String tag, String message)
	{
		return log(Log.DEBUG, tag, message);
	}

	/**
	 * Log a debug message with an associated Throwable.
	 * 
	 * @param tag
	 *            A short tag that identifies the subsystem that logged the action.
	 * @param message
	 *            The message.
	 * @param thr
	 *            An Exception.
	 * @return The number of bytes written to Logcat.
	 */
	public static int debugWithThrowable(String tag, String message, Throwable thr)
	{
		int ret = 0;
		if (isLoggable(tag, Log.DEBUG))
		{
			ret = log(Log.DEBUG, tag, message + '\n' + stackTraceOf(thr));
		}
		return ret;
	}

	/**
	 * Open a log file for reading.
	 * 
	 * @param ctx
	 *            The app's Context
	 * @param file
	 *            The log file's filename, e.g. from listLogFiles()
	 * @return An InputStream
	 * @throws FileNotFoundException
	 */
	public static InputStream openLogInput(Context ctx, String file) throws FileNotFoundException
	{
		return ctx.openFileInput(file);
	}

	/**
	 * Specifies that the log file should be flushed after each record. This reduces the risk of losing records if the program crashes, but it will sacrifice
	 * performance. By default the log file is not flushed until it's closed (see {@link Log2#closeLogFile()}).
	 */
	public static void setImmediateFlush()
	{
		// With interval 1, (c + 1) % 1 is always 0, so every record is flushed.
		flushInterval.set(1);
	}

	/**
	 * Define a minimum logging level for the logfile.
	 * 
	 * @param level
	 *            The minimum level. The default value (if {@link Log2#setFileLevel(int)} is not called) is {@link Log#ASSERT} + 1, i.e. nothing is written to
	 *            the log file.
	 */
	public static void setFileLevel(int level)
	{
		// Allows Log.ASSERT + 1, the value that turns file logging off.
		if (level >= 0 && level <= (1 + Log.ASSERT))
		{
			fileLevel.set(level);
		}
		else
		{
			throw new IllegalArgumentException("Invalid log level: " + level);
		}
	}

	/**
	 * Log a information message.
	 * 
	 * @param tag
	 *            A short tag that identifies the subsystem that logged the action.
	 * @param message
	 *            The message.
	 * @return the number of bytes written to Logcat.
	 */
	public static int info(String tag, String message)
	{
		return log(Log.INFO, tag, message);
	}

	/**
	 * Log a information message with an associated Throwable.
	 * 
	 * @param tag
	 *            A short tag that identifies the subsystem that logged the action.
	 * @param message
	 *            The message.
	 * @param thr
	 *            An Exception.
	 * @return The number of bytes written to Logcat.
	 */
	public static int infoWithThrowable(String tag, String message, Throwable thr)
	{
		int ret = 0;
		if (isLoggable(tag, Log.INFO))
		{
			ret = log(Log.INFO, tag, message + '\n' + stackTraceOf(thr));
		}
		return ret;
	}
	
	/**
	 * Log a warning message.
	 * 
	 * @param tag
	 *            A short tag that identifies the subsystem that logged the action.
	 * @param message
	 *            The message.
	 * @return the number of bytes written to Logcat.
	 */
	public static int warn(String tag, String message)
	{
		return log(Log.WARN, tag, message);
	}
	
	/**
	 * Log a warning message with an associated Throwable.
	 * 
	 * @param tag
	 *            A short tag that identifies the subsystem that logged the action.
	 * @param message
	 *            The message.
	 * @param thr
	 *            An Exception.
	 * @return The number of bytes written to Logcat.
	 */
	public static int warnWithThrowable(String tag, String message, Throwable thr)
	{
		int ret = 0;
		if (isLoggable(tag, Log.WARN))
		{
			ret = log(Log.WARN, tag, message + '\n' + stackTraceOf(thr));
		}
		return ret;
	}
	
	/**
	 * Log a error message.
	 * 
	 * @param tag
	 *            A short tag that identifies the subsystem that logged the action.
	 * @param message
	 *            The message.
	 * @return the number of bytes written to Logcat.
	 */
	public static int error(String tag, String message)
	{
		return log(Log.ERROR, tag, message);
	}
	
	/**
	 * Log a error message with an associated Throwable.
	 * 
	 * @param tag
	 *            A short tag that identifies the subsystem that logged the action.
	 * @param message
	 *            The message.
	 * @param thr
	 *            An Exception.
	 * @return The number of bytes written to Logcat.
	 */
	public static int errorWithThrowable(String tag, String message, Throwable thr)
	{
		int ret = 0;
		if (isLoggable(tag, Log.ERROR))
		{
			ret = log(Log.ERROR, tag, message + '\n' + stackTraceOf(thr));
		}
		return ret;
	}
}
