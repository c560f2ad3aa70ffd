package org.dmfs.webcal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes everything it reads to a separate OutputStream. Useful to store a copy of the data processed by another {@link InputStream}.
 *
 */
final class TeeInputStream extends InputStream
{

	private final InputStream input;
	private final OutputStream output;


	public TeeInputStream(InputStream input, OutputStream output)
	{
		this.input = input;
		this.output = output;
	}


	@Override
	public final void close() throws IOException
	{
		// Closes both streams. With a FileOutputStream output, this also ends the local copy.
		input.close();
		output.close();
	}


	@Override
	public final int read() throws IOException
	{
		int value = input.read();
		if (value >= 0)
		{
			output.write(value);
		}

		return value;
	}


	@Override
	public final int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}


	@Override
	public final int read(byte[] buffer, int offset, int count) throws IOException
	{
		int bytesRead = input.read(buffer, offset, count);
		// Only bytes actually read are copied. InputStream.skip uses this method, so skipped bytes
		// still reach the output.
		if (bytesRead > 0)
		{
			output.write(buffer, offset, bytesRead);
		}
		return bytesRead;
	}
}
