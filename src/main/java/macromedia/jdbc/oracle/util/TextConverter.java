package macromedia.jdbc.oracle.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Converts text to bytes in the default encoding.
 */
public class TextConverter
{
	public byte[] toBytes(String text) throws BufferException
	{
		return text.getBytes();
	}

	/**
	 * Writes up to chars characters of the reader to the stream as bytes.
	 */
	public void writeBytes(Reader reader, long chars, OutputStream out) throws BufferException
	{
		try
		{
			Writer writer = new OutputStreamWriter(out);
			char[] buf = new char[8192];
			int n;
			while (chars > 0 && (n = reader.read(buf, 0, (int) Math.min(buf.length, chars))) >= 0)
			{
				writer.write(buf, 0, n);
				chars -= n;
			}
			writer.flush();
		}
		catch (IOException e)
		{
			throw new BufferException(e);
		}
	}
}
