/*
 * Exposes a fixed String through the JDBC Clob interface. length, getSubString and the whole-text
 * character stream read straight from that text. Every search, write, truncate and partial-stream
 * method throws SQLFeatureNotSupportedException. free does nothing, so the text stays readable
 * after it is called.
 */
package macromedia.jdbc.oracle.base;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * A read-only Clob over a String.
 */
public class BaseClob implements Clob
{
	private String text;

	public BaseClob(String text)
	{
		this.text = text;
	}

	@Override
	public long length() throws SQLException
	{
		return text.length();
	}

	/**
	 * Returns length characters from position pos, the first being 1.
	 */
	@Override
	public String getSubString(long pos, int length) throws SQLException
	{
		// JDBC positions start at 1, so pos 1 maps to index 0. The end is capped at the text
		// length: for "abcdef", pos 3 and length 10 give start 2 and end min(6, 12) = 6, so the
		// result is "cdef".
		int start = (int) pos - 1;
		return text.substring(start, Math.min(text.length(), start + length));
	}

	@Override
	public Reader getCharacterStream() throws SQLException
	{
		// Each call returns a new reader that starts at the beginning of the text.
		return new StringReader(text);
	}

	@Override
	public InputStream getAsciiStream() throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public long position(String searchstr, long start) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public long position(Clob searchstr, long start) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int setString(long pos, String str) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int setString(long pos, String str, int offset, int len) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Writer setCharacterStream(long pos) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void truncate(long len) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void free() throws SQLException
	{
	}

	@Override
	public Reader getCharacterStream(long pos, long length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
