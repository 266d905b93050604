package macromedia.jdbc.oracle.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Makes Readers over byte streams; the encoding is XML's UTF-8 unless the default one is chosen.
 */
public class InputStreamDecoder
{
	private Charset encoding = StandardCharsets.UTF_8;

	public void useDefaultEncoding()
	{
		encoding = Charset.defaultCharset();
	}

	public Reader createReader(InputStream in) throws BufferException
	{
		return new InputStreamReader(in, encoding);
	}
}
