/*
 * Decodes Net8 items one byte at a time from a pushback stream. It implements the image, fetch and
 * header reader interfaces over the same reads, so all three views share one position in the
 * stream. Data runs are a readNumber length followed by that many bytes, and indicators are
 * readSize values. extraHeaderBytes is set by the caller and returned unchanged by both
 * headerPadding and headerOffset.
 */
package macromedia.jdbc.oracle.net8;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import macromedia.jdbc.oracle.util.BinaryBuffer;
import macromedia.jdbc.oracle.util.UtilException;

/**
 * Reads Net8 images and rows from a stream.
 */
public class Net8StreamInput implements Net8Input, Net8FetchReader, Net8HeaderReader
{
	private PushbackInputStream in;

	/**
	 * Extra header bytes before a null indicator.
	 */
	public int extraHeaderBytes;

	public Net8StreamInput(InputStream in)
	{
		this.in = new PushbackInputStream(in);
	}

	/**
	 * End of stream and I/O failures both become UtilException, so every read below fails rather
	 * than returning short data.
	 */
	private int next() throws UtilException
	{
		try
		{
			int b = in.read();
			if (b < 0)
				throw new UtilException("End of data");
			return b;
		}
		catch (IOException e)
		{
			throw new UtilException(e.getMessage());
		}
	}

	@Override
	public int readNumber() throws UtilException
	{
		int b = next();
		if (b == 0xff)
			return -1;
		if (b == 0xfe)
			return readInt();
		return b;
	}

	@Override
	public int readInt() throws UtilException
	{
		// Java evaluates operands left to right, so the first byte read lands in the top eight
		// bits: bytes 00 00 01 02 give 258.
		return (next() << 24) | (next() << 16) | (next() << 8) | next();
	}

	@Override
	public byte readByte() throws UtilException
	{
		return (byte) next();
	}

	@Override
	public void skip(int n) throws UtilException
	{
		for (int i = 0; i < n; i++)
			next();
	}

	@Override
	public void read(byte[] buf, int off, int len) throws UtilException
	{
		for (int i = 0; i < len; i++)
			buf[off + i] = (byte) next();
	}

	@Override
	public long readSize() throws UtilException
	{
		long size = 0;
		// A count byte of 2 followed by 01 00 gives 256; a count byte of 0 gives 0 with no further
		// reads.
		for (int n = next(); n > 0; n--)
			size = (size << 8) | next();
		return size;
	}

	@Override
	public boolean peekFlag() throws UtilException
	{
		int b = next();
		try
		{
			// Pushing the byte back leaves the stream where it was, so the next read sees the same
			// byte again.
			in.unread(b);
		}
		catch (IOException e)
		{
			throw new UtilException(e.getMessage());
		}
		return b == 0xfd;
	}

	@Override
	public void skipBytes(int n) throws UtilException
	{
		skip(n);
	}

	@Override
	public int headerPadding()
	{
		return extraHeaderBytes;
	}

	@Override
	public long readNullIndicator() throws UtilException
	{
		return readSize();
	}

	@Override
	public void endHeader() throws UtilException
	{
		skip(2);
	}

	@Override
	public void readImage(long pos, BinaryBuffer image) throws UtilException
	{
		int len = readNumber();
		if (len > 0)
		{
			byte[] bytes = new byte[len];
			read(bytes, 0, len);
			image.writeBytes(pos, bytes);
		}
	}

	@Override
	public int readData(byte[] buf, int off, int max) throws UtilException
	{
		int len = readNumber();
		if (len < 0)
			return -1;
		// Bytes beyond max are read and dropped so the stream stays aligned on the next item: a
		// run of 10 with max 4 stores 4, skips 6 and returns 4.
		int kept = Math.min(len, max);
		read(buf, off, kept);
		skip(len - kept);
		return kept;
	}

	@Override
	public int readChunkedData(byte[][] holder) throws UtilException
	{
		int len = readNumber();
		// The array is replaced only when it is too small, so callers can reuse it across rows. A
		// length of -1 reads nothing and is returned as is.
		if (len > holder[0].length)
			holder[0] = new byte[len];
		read(holder[0], 0, len);
		return len;
	}

	@Override
	public void readTerminator() throws UtilException
	{
		skipTerminator();
	}

	@Override
	public void skipHeaderBytes(int n) throws UtilException
	{
		skip(n);
	}

	@Override
	public int headerOffset()
	{
		return extraHeaderBytes;
	}

	@Override
	public long readHeaderIndicator() throws UtilException
	{
		return readSize();
	}

	@Override
	public void skipTerminator() throws UtilException
	{
		// A null length of -1 is raised to 0, so nothing is skipped.
		skip(Math.max(0, readNumber()));
	}
}
