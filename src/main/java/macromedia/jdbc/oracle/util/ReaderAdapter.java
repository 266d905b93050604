package macromedia.jdbc.oracle.util;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A Reader over bytes in the default encoding.
 */
public class ReaderAdapter extends InputStreamReader
{
	public ReaderAdapter(InputStream in)
	{
		super(in);
	}
}
