/*
 * Presents a composite value as a JDBC Struct. The type name and attributes come from the wrapped
 * value, and attributes are converted with the stored connection on each getAttributes call.
 * Asking for a type map throws.
 */
package macromedia.jdbc.oracle.base;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Struct;
import java.util.Map;

/**
 * The JDBC Struct of a structured value.
 */
public class BaseDataWrapper implements Struct
{
	private BaseConnection connection;
	private BaseWrappedData data;

	public BaseDataWrapper(BaseConnection connection, BaseWrappedData data)
	{
		this.connection = connection;
		this.data = data;
	}

	@Override
	public String getSQLTypeName() throws SQLException
	{
		return data.getSQLTypeName();
	}

	@Override
	public Object[] getAttributes() throws SQLException
	{
		return data.toJavaValues(connection);
	}

	@Override
	public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
