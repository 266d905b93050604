package macromedia.jdbc.oracle;

import java.sql.SQLException;

import macromedia.jdbc.oracle.base.BaseColumnInfo;
import macromedia.jdbc.oracle.base.BaseDataCursor;
import macromedia.jdbc.oracle.base.BaseExceptions;
import macromedia.jdbc.oracle.net8.Net8FetchReader;
import macromedia.jdbc.oracle.net8.Net8HeaderReader;
import macromedia.jdbc.oracle.net8.Net8Input;
import macromedia.jdbc.oracle.util.UtilException;

/**
 * This class represents data of a Ref Cursor.
 */
public class OracleDataRefCursor extends BaseDataCursor implements OracleData
{
	private static String footprint = "$Revision$";

	OracleAccessor accessor;

	/**
	 * Copies only the used bytes into a buffer of the source's capacity.
	 */
	public OracleDataRefCursor(OracleDataRefCursor src)
	{
		super(src.connection, src.type, src.data.length);
		dataLength = src.dataLength;
		if (dataLength > 0)
			System.arraycopy(src.data, 0, data, 0, src.dataLength);
		isNull = src.isNull;
	}

	public OracleDataRefCursor(OracleImplConnection connection, BaseColumnInfo info)
	{
		// The two-byte buffer holds a cursor number of one or two bytes.
		super(connection.connection, 168, 2);
	}

	@Override
	public void setAccessor(OracleAccessor accessor)
	{
		this.accessor = accessor;
	}

	/**
	 * This method does not follow TTC protocol, it is called at the finest level of fetch according to the NV already scanned.
	 */
	@Override
	public void readBytes(Net8Input stream, int len) throws UtilException, SQLException
	{
		stream.read(data, 0, len);
		dataLength = len;
		isNull = (dataLength < 0);
	}

	@Override
	public void parseHeader(Net8HeaderReader pipe) throws UtilException, SQLException
	{
		pipe.skipTerminator();
		accessor.finishParse(pipe);
	}

	/**
	 * This method is part of fetch for multiple rows, it reads the data and lets the accessor finish the read.
	 */
	@Override
	public void readContents(Net8FetchReader stream) throws UtilException, SQLException
	{
		// At most two bytes are read, and a negative result marks the value null.
		dataLength = stream.readData(data, 0, data.length);
		accessor.finishRead(stream);
		isNull = (dataLength < 0);
	}

	/**
	 * This version of readBytes is to be used only when fetching from a compound value, and never when fetching from a named type
	 * column.
	 */
	@Override
	public void readFields(Net8FetchReader stream) throws UtilException, SQLException
	{
		readContents(stream);
	}

	@Override
	public void reset()
	{
		// Do nothing
	}

	// JDBC look alike functions

	/**
	 * Returns the cursor number held in one or two unsigned bytes.
	 */
	@Override
	public short toShort(BaseExceptions ef) throws SQLException
	{
		// A null cursor yields 0 rather than an error.
		if (isNull)
		{
			return 0;
		}
		if (dataLength == 1)
		{
			// Bytes are unsigned: adding 256 to a negative byte maps -1 to 255.
			return (short) ((data[0] >= 0) ? data[0] : (data[0] + 256));
		}
		// Two bytes are big-endian, with the first byte high. For example, 0x01 0x02 gives 1 * 256
		// + 2 = 258.
		return (short) (((short) ((data[0] >= 0) ? data[0] : (data[0] + 256)) * 256) + ((short) ((data[1] >= 0) ? data[1]
				: (data[1] + 256))));
	}
}
