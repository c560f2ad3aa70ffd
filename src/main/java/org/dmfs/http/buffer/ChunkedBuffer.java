package org.dmfs.http.buffer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * A buffer that stores the written bytes in a sequence of chunks.
 * <p>
 * It can be used to buffer data in memory that can later be written to another stream.
 * </p>
 * 
 */
public final class ChunkedBuffer extends OutputStream
{
	private final List chunks = new ArrayList(16);
	private int currentIndex = -1;
	private byte[] currentChunk;
	private int currentPos;
	private final int chunkSize;
	private int count;
	private final int limit;


	/**
	 * Creates a new {@link ChunkedBuffer} with the default chunk size (8KB) and limit (Integer.MAX_VALUE)
	 */
	public ChunkedBuffer()
	{
		this(1024 * 8, Integer.MAX_VALUE);
	}


	/**
	 * Create a new {@link ChunkedBuffer} with the given initial chunk size and limit.
	 * 
	 * @param initialChunkSize
	 *            The initial chunk size.
	 * @param limit
	 *            The buffer limit. A {@link ChunkedBuffer} can't store content beyond the limit.
	 */
	public ChunkedBuffer(int initialChunkSize, int limit)
	{
		this.chunkSize = initialChunkSize;
		newChunk(chunkSize);
		this.count = 0;
		this.limit = limit;
	}


	/**
	 * Advances to the next chunk and resets the position. currentIndex starts at -1, so the first
	 * call adds chunk 0. A new chunk holds at least requiredCapacity bytes.
	 */
	private byte[] newChunk(int requiredCapacity)
	{
		currentPos = 0;
		if (currentIndex++ < chunks.size() - 1)
		{
			currentChunk = (byte[]) chunks.get(currentIndex);
		}
		else
		{
			chunks.add(currentChunk = new byte[Math.max(requiredCapacity, chunkSize)]);
		}

		return currentChunk;
	}


	/**
	 * Returns the number of bytes written so far.
	 * 
	 * @return The number of bytes written so far.
	 */
	public final int getCount()
	{
		return count;
	}


	/**
	 * Write all buffered data to the given {@link OutputStream}. Note that the {@link OutputStream} is not closed by this method. The caller must ensure that the
	 * {@link OutputStream} is closed in any case.
	 * 
	 * @param out
	 *            The {@link OutputStream} to write to.
	 */
	@SneakyThrows
	public final void writeTo(OutputStream out) throws IOException
	{
		if (count > limit)
		{
			throw new IllegalStateException("Can't write after a buffer overflow.");
		}

		if (count == 0)
		{
			return;
		}

		// write all extra chunks

		int count = currentIndex;
		// Every chunk before currentIndex is completely full, because a new chunk starts only once
		// the current one is full. Whole arrays can therefore be written.
		for (int i = 0; i < count; ++i)
		{
			out.write((byte[]) chunks.get(i));
		}

		// then write the last chunk
		out.write(currentChunk, 0, currentPos);
	}


	/**
	 * Returns <code>true</code> if more bytes have been written to the buffer than its limit.
	 * 
	 * @return <code>true</code> if more bytes have been written than allowed, <code>false</code> otherwise.
	 */
	public final boolean isOverflowed()
	{
		return count > limit;
	}


	@Override
	public final void write(int oneByte)
	{
		// count keeps growing past the limit while bytes are dropped. Once overflowed, the buffer
		// stays overflowed and writeTo refuses.
		count += 1;
		if (count <= limit)
		{
			byte[] chunk = currentChunk;
			if (currentPos == chunk.length)
			{
				// we reached the end of the current chunk
				chunk = newChunk(chunkSize);
			}

			chunk[currentPos++] = (byte) oneByte;
		}
	}


	@Override
	public final void write(byte[] buffer, int offset, int length)
	{
		count += length;

		if (count <= limit)
		{
			byte[] chunk = currentChunk;

			// for each chunk required to accommodate the new data

			while (length > 0)
			{
				int capacity = chunk.length - currentPos;

				int cnt = Math.min(length, capacity);

				System.arraycopy(buffer, offset, chunk, currentPos, cnt);

				offset += cnt;
				currentPos += cnt;
				length -= cnt;

				if (length > 0)
				{
					// Sized to the remaining length, so the rest fits in one chunk even when it
					// exceeds chunkSize.
					chunk = newChunk(length);
				}
			}
		}
	}

}
