package macromedia.jdbc.oracle.base;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Serializes values to a stream, to be read back by a BaseDataReader.
 */
public class BaseDataWriter
{
	private DataOutputStream out;

	public BaseDataWriter(OutputStream out)
	{
		this.out = new DataOutputStream(out);
	}

	public void writeBoolean(boolean b) throws SQLException
	{
		try
		{
			out.writeBoolean(b);
		}
		catch (IOException e)
		{
			throw new SQLException(e);
		}
	}

	public void writeString(String s) throws SQLException
	{
		try
		{
			out.writeUTF(s);
		}
		catch (IOException e)
		{
			throw new SQLException(e);
		}
	}

	/**
	 * Writes the length of what is left in the stream, then its bytes; closes it when close is true.
	 */
	public void writeStream(InputStream in, boolean close) throws SQLException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) > 0)
				bytes.write(chunk, 0, n);
			if (close)
				in.close();
			out.writeInt(bytes.size());
			bytes.writeTo(out);
		}
		catch (IOException e)
		{
			throw new SQLException(e);
		}
	}
}
