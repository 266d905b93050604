package macromedia.jdbc.oracle;

import java.sql.SQLException;

import macromedia.jdbc.oracle.base.BaseColumnInfo;
import macromedia.jdbc.oracle.base.BaseData;
import macromedia.jdbc.oracle.base.BaseDataBinary;
import macromedia.jdbc.oracle.net8.Net8FetchReader;
import macromedia.jdbc.oracle.net8.Net8HeaderReader;
import macromedia.jdbc.oracle.net8.Net8Input;
import macromedia.jdbc.oracle.util.UtilException;

/**
 * This class represents data of a RAW type.
 */
public class OracleDataRaw extends BaseDataBinary implements OracleData
{
	private static String footprint = "$Revision$";

	OracleAccessor accessor;

	/**
	 * The buffer is sized to the source's capacity, not its length, and only the used bytes are
	 * copied.
	 */
	public OracleDataRaw(OracleDataRaw src)
	{
		super(src.connection, src.type, src.data.length);
		dataLength = src.dataLength;
		if (dataLength > 0)
			System.arraycopy(src.data, 0, data, 0, src.dataLength);
		isNull = src.isNull;
	}

	/**
	 * The capacity is fixed here, either at len or at the column's maximum length.
	 */
	public OracleDataRaw(OracleImplConnection connection, BaseColumnInfo info, int len)
	{
		super(connection.connection, 162, len);
	}

	public OracleDataRaw(OracleImplConnection connection, BaseColumnInfo info)
	{
		super(connection.connection, 162, info.getMaxLength());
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
		// len must not exceed the buffer capacity, because this path reads into the fixed buffer.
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
		// At most data.length bytes are read, and a negative result marks the value null.
		dataLength = stream.readData(data, 0, data.length);
		accessor.finishRead(stream);
		isNull = (dataLength < 0);
	}

	/**
	 * This one-slot holder lets readChunkedData hand back a larger array.
	 */
	byte[][] dataHolder = new byte[1][];

	@Override
	public void readFields(Net8FetchReader pipe) throws UtilException, SQLException
	{
		// The reader may replace the buffer.
		dataHolder[0] = data;
		dataLength = pipe.readChunkedData(dataHolder);
		// data must be reassigned so that later reads and copies use the possibly replaced buffer.
		data = dataHolder[0];
		accessor.finishRead(pipe);

		isNull = (dataLength < 0);
	}

	@Override
	public void reset()
	{
		// Do nothing
	}

	// JDBC look alike functions

	/**
	 * @return a copy of this object
	 */
	@Override
	public BaseData copy() throws SQLException
	{
		return new OracleDataRaw(this);
	}
}
