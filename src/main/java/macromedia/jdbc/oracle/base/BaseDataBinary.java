package macromedia.jdbc.oracle.base;

import java.sql.SQLException;
import java.util.Arrays;

import macromedia.jdbc.oracle.util.ByteConverter;

/**
 * A binary value: the first dataLength bytes of data.
 */
public abstract class BaseDataBinary extends BaseData
{
	protected byte[] data;
	protected int dataLength;

	protected BaseDataBinary(BaseConnection connection, int type, int len)
	{
		super(connection, type);
		data = new byte[len];
	}

	/**
	 * Returns the bytes, at most max of them unless max is negative.
	 */
	@Override
	public byte[] getBytes(int max, ByteConverter clr, BaseExceptions ef) throws SQLException
	{
		if (isNull)
			return null;
		return Arrays.copyOf(data, (max < 0) ? dataLength : Math.min(max, dataLength));
	}

	@Override
	public Object toObject(int startingTicks, int nFraction, int systemTicks, BaseConnection freshConn, BaseExceptions ef) throws SQLException
	{
		return getBytes(-1, null, ef);
	}
}
