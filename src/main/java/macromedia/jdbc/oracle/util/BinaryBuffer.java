package macromedia.jdbc.oracle.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A growable store of bytes, written at any position up to its maximum length.
 */
public class BinaryBuffer
{
	private final long max;
	private byte[] bytes = new byte[64];
	private int length;

	public BinaryBuffer(int max)
	{
		this.max = max;
	}

	public void clear()
	{
		length = 0;
	}

	public long length()
	{
		return length;
	}

	/**
	 * Makes room for the bytes up to end, which become part of the content.
	 */
	private void extend(long end) throws UtilException
	{
		if (end > max || end > Integer.MAX_VALUE - 8)
			throw new UtilException("Buffer limit exceeded: " + end);
		if (end > bytes.length)
		{
			byte[] grown = new byte[(int) Math.max(end, Math.min(2L * bytes.length, Integer.MAX_VALUE - 8))];
			System.arraycopy(bytes, 0, grown, 0, length);
			bytes = grown;
		}
		if (end > length)
			length = (int) end;
	}

	public void writeByte(long pos, byte b) throws UtilException
	{
		extend(pos + 1);
		bytes[(int) pos] = b;
	}

	public void writeBytes(long pos, byte[] b) throws UtilException
	{
		writeBytes(pos, b, 0, b.length);
	}

	public void writeBytes(long pos, byte[] b, int offset, int len) throws UtilException
	{
		extend(pos + len);
		System.arraycopy(b, offset, bytes, (int) pos, len);
	}

	/**
	 * Writes four bytes, big-endian.
	 */
	public void writeInt(long pos, int value) throws UtilException
	{
		writeBytes(pos, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}

	/**
	 * Writes all of the stream from pos on.
	 */
	public void writeStream(long pos, InputStream in) throws UtilException, IOException
	{
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) > 0)
		{
			writeBytes(pos, chunk, 0, n);
			pos += n;
		}
	}

	public void truncate(long len) throws UtilException
	{
		if (len < 0 || len > length)
			throw new UtilException("Invalid length: " + len);
		length = (int) len;
	}

	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(bytes, 0, length);
	}
}
