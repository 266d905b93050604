package macromedia.jdbc.oracle.util;

import java.nio.charset.Charset;

/**
 * Converts between Strings and the bytes of one character set.
 */
public class ByteConverter
{
	Charset charset;

	public ByteConverter(String charsetName)
	{
		charset = Charset.forName(charsetName);
	}

	public byte[] toBytes(String s)
	{
		return s.getBytes(charset);
	}

	public String toString(byte[] b, int offset, int length)
	{
		return new String(b, offset, length, charset);
	}
}
