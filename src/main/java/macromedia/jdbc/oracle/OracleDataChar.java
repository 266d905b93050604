/*
 * Holds a character value as undecoded bytes plus a length, filled either from chunked row data or
 * from a counted run of bytes. It decodes through its converter only when a string, Clob or object
 * is asked for. A negative length from the chunked read marks null, and the string, Clob and
 * object getters then return null.
 */
package macromedia.jdbc.oracle;

import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;

import macromedia.jdbc.oracle.base.BaseClob;
import macromedia.jdbc.oracle.base.BaseConnection;
import macromedia.jdbc.oracle.base.BaseData;
import macromedia.jdbc.oracle.base.BaseExceptions;
import macromedia.jdbc.oracle.net8.Net8FetchReader;
import macromedia.jdbc.oracle.net8.Net8HeaderReader;
import macromedia.jdbc.oracle.net8.Net8Input;
import macromedia.jdbc.oracle.util.ByteConverter;
import macromedia.jdbc.oracle.util.UtilException;

/**
 * This class represents data of a character type, in the bytes of its character set.
 */
public class OracleDataChar extends BaseData implements OracleData
{
	OracleAccessor accessor;

	ByteConverter converter;

	byte[] data;
	int dataLength;

	public OracleDataChar(OracleImplConnection connection, ByteConverter converter, int len)
	{
		super(connection.connection, Types.VARCHAR);
		this.converter = converter;
		data = new byte[len];
	}

	@Override
	public void setAccessor(OracleAccessor accessor)
	{
		this.accessor = accessor;
	}

	@Override
	public void readContents(Net8FetchReader stream) throws UtilException, SQLException
	{
		// The one-element holder lets readChunkedData swap in a larger buffer; the next line takes
		// back whichever buffer it left.
		byte[][] holder = { data };
		dataLength = stream.readChunkedData(holder);
		data = holder[0];
		accessor.finishRead(stream);
		// Null is decided after finishRead, from the length the chunked read returned.
		isNull = (dataLength < 0);
	}

	@Override
	public void readFields(Net8FetchReader stream) throws UtilException, SQLException
	{
		readContents(stream);
	}

	@Override
	public void readBytes(Net8Input stream, int len) throws UtilException, SQLException
	{
		// The buffer only grows, so data.length can exceed dataLength; only the first dataLength
		// bytes belong to the value.
		if (len > data.length)
			data = new byte[len];
		stream.read(data, 0, len);
		dataLength = len;
		isNull = false;
	}

	@Override
	public void parseHeader(Net8HeaderReader pipe) throws UtilException, SQLException
	{
		pipe.skipTerminator();
		accessor.finishParse(pipe);
	}

	@Override
	public BaseData copy() throws SQLException
	{
		// The copy is built with an empty buffer and then gets its own clone of the bytes, so the
		// two never share storage.
		OracleDataChar c = new OracleDataChar((OracleImplConnection) connection.implConnection, converter, 0);
		c.data = data.clone();
		c.dataLength = dataLength;
		c.isNull = isNull;
		return c;
	}

	@Override
	public String toStringValue(int form, BaseExceptions ef) throws SQLException
	{
		if (isNull)
			return null;
		// Only the first dataLength bytes are decoded, which skips leftover bytes from an earlier,
		// longer value.
		return converter.toString(data, 0, dataLength);
	}

	@Override
	public Clob toClob(BaseConnection conn, BaseExceptions ef) throws SQLException
	{
		if (isNull)
			return null;
		return new BaseClob(toStringValue(-1, ef));
	}

	@Override
	public Object toObject(int startingTicks, int nFraction, int systemTicks, BaseConnection freshConn, BaseExceptions ef) throws SQLException
	{
		return toStringValue(-1, ef);
	}
}
