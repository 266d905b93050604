/*
 * Adapts a wrapped collection value to java.sql.Array. Only the plain getArray works: it returns
 * the value's Java objects, converted with the connection given at construction. Every other
 * reader and both type getters throw SQLFeatureNotSupportedException.
 */
package macromedia.jdbc.oracle.base;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

/**
 * The JDBC Array of a collection value; its elements are the Java objects of the values.
 */
public class BaseArray implements Array
{
	private BaseConnection connection;
	private BaseWrappedData array;

	public BaseArray(BaseConnection connection, BaseWrappedData array)
	{
		this.connection = connection;
		this.array = array;
	}

	@Override
	public String getBaseTypeName() throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getBaseType() throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Object getArray() throws SQLException
	{
		// The Java objects are produced anew from the wrapped value on each call, not cached.
		return array.toJavaValues(connection);
	}

	@Override
	public Object getArray(Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Object getArray(long index, int count) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public ResultSet getResultSet() throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public ResultSet getResultSet(long index, int count) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * free releases nothing, so getArray keeps working after it is called.
	 */
	@Override
	public void free() throws SQLException
	{
	}
}
