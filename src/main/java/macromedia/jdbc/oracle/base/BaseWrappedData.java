package macromedia.jdbc.oracle.base;

import java.sql.SQLException;

/**
 * A value made of other values, handed to the application as a BaseDataWrapper or a BaseArray.
 */
public abstract class BaseWrappedData extends BaseData
{
	protected BaseWrappedData(BaseConnection connection, int type)
	{
		super(connection, type);
	}

	public abstract String getSQLTypeName();

	/**
	 * The values it is made of, in order; an entry may be null.
	 */
	public abstract BaseData[] getValues();

	/**
	 * Returns the Java objects of the values; a null value gives null.
	 */
	public Object[] toJavaValues(BaseConnection conn) throws SQLException
	{
		BaseData[] values = getValues();
		Object[] objects = new Object[values.length];
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] != null && !values[i].isNull())
				objects[i] = values[i].toObject(0, 0, 0, conn, conn.getExceptions());
		}
		return objects;
	}
}
