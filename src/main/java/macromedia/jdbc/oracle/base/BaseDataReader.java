/*
 * Wraps a stream in a DataInputStream and reads booleans, modified-UTF-8 strings and
 * length-prefixed byte blocks in the order and format BaseDataWriter writes them. Every
 * IOException becomes an SQLException carrying it.
 */
package macromedia.jdbc.oracle.base;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Reads back what a BaseDataWriter wrote.
 */
public class BaseDataReader
{
	private DataInputStream in;

	public BaseDataReader(InputStream in)
	{
		this.in = new DataInputStream(in);
	}

	public boolean readBoolean() throws SQLException
	{
		try
		{
			return in.readBoolean();
		}
		catch (IOException e)
		{
			throw new SQLException(e);
		}
	}

	public String readString() throws SQLException
	{
		try
		{
			return in.readUTF();
		}
		catch (IOException e)
		{
			throw new SQLException(e);
		}
	}

	public InputStream readStream() throws SQLException
	{
		try
		{
			// The four-byte count written by writeStream sizes the array. readFully then blocks
			// until that many bytes arrive, or throws at the end of the stream.
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return new ByteArrayInputStream(bytes);
		}
		catch (IOException e)
		{
			throw new SQLException(e);
		}
	}
}
