package org.dmfs.mimedir;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;


/**
 * An {@link InputStream} for downloaded MIME directory data. It passes the bytes on unchanged but for a leading UTF-8 byte order mark,
 * which it drops, so that the first line starts with "BEGIN".
 */
public final class MimeDirInputStream extends FilterInputStream
{
	/**
	 * The bytes read ahead to look for the byte order mark that are not yet returned.
	 */
	private byte[] pending;

	private int pendingPos;


	public MimeDirInputStream(InputStream in)
	{
		super(in);
	}


	private void checkStart() throws IOException
	{
		if (pending != null)
		{
			return;
		}
		byte[] start = new byte[3];
		int count = 0;
		int read;
		while (count < 3 && (read = in.read(start, count, 3 - count)) >= 0)
		{
			count += read;
		}
		if (count == 3 && (start[0] & 0xff) == 0xef && (start[1] & 0xff) == 0xbb && (start[2] & 0xff) == 0xbf)
		{
			count = 0;
		}
		pending = new byte[count];
		System.arraycopy(start, 0, pending, 0, count);
	}


	@Override
	public int read() throws IOException
	{
		checkStart();
		if (pendingPos < pending.length)
		{
			return pending[pendingPos++] & 0xff;
		}
		return in.read();
	}


	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		checkStart();
		if (length == 0)
		{
			return 0;
		}
		if (pendingPos < pending.length)
		{
			int count = Math.min(length, pending.length - pendingPos);
			System.arraycopy(pending, pendingPos, buffer, offset, count);
			pendingPos += count;
			// the stream goes on in the same read, so a first read gives more than the few bytes looked at
			int more = count < length ? in.read(buffer, offset + count, length - count) : -1;
			return more > 0 ? count + more : count;
		}
		return in.read(buffer, offset, length);
	}


	@Override
	public long skip(long n) throws IOException
	{
		int count = 0;
		while (count < n && read() >= 0)
		{
			count++;
		}
		return count;
	}


	@Override
	public boolean markSupported()
	{
		return false;
	}
}
