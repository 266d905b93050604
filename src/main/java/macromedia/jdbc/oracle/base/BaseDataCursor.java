package macromedia.jdbc.oracle.base;

import java.sql.SQLException;

/**
 * A cursor value: its number in the first dataLength bytes of data.
 */
public abstract class BaseDataCursor extends BaseData implements Cloneable
{
	protected byte[] data;
	protected int dataLength;

	protected BaseDataCursor(BaseConnection connection, int type, int len)
	{
		super(connection, type);
		data = new byte[len];
	}

	/**
	 * Returns a value of the same class with its own copy of the bytes.
	 */
	@Override
	public BaseData copy() throws SQLException
	{
		try
		{
			BaseDataCursor c = (BaseDataCursor) clone();
			c.data = data.clone();
			return c;
		}
		catch (CloneNotSupportedException e)
		{
			throw connection.getExceptions().wrapException(e);
		}
	}
}
