package macromedia.jdbc.oracle.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An in-memory byte store: written through getOutputStream, read back through getInputStream.
 */
public class ResettableBuffer
{
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public OutputStream getOutputStream()
	{
		return bytes;
	}

	/**
	 * Returns a stream over what has been written so far.
	 */
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	/**
	 * Discards what has been written.
	 */
	public void reset() throws BufferException
	{
		bytes.reset();
	}
}
