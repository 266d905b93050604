/*
 * Holds a collection value as an array of element slots sized when it is built. It names itself by
 * its type description and hands itself to JDBC callers as a BaseArray.
 */
package macromedia.jdbc.oracle;

import java.sql.SQLException;
import java.sql.Types;

import macromedia.jdbc.oracle.base.BaseConnection;
import macromedia.jdbc.oracle.base.BaseArray;
import macromedia.jdbc.oracle.base.BaseData;
import macromedia.jdbc.oracle.base.BaseExceptions;
import macromedia.jdbc.oracle.base.BaseWrappedData;

/**
 * The value of a collection type: its elements in order.
 */
public class OracleBaseDataArray extends BaseWrappedData
{
	public OracleTypeArray typeDescription;

	public BaseData[] elements;

	public OracleBaseDataArray(OracleTypeArray typeDescription, int count, BaseConnection connection)
	{
		super(connection, Types.ARRAY);
		this.typeDescription = typeDescription;
		elements = new BaseData[count];
	}

	@Override
	public BaseData copy() throws SQLException
	{
		OracleBaseDataArray c = new OracleBaseDataArray(typeDescription, 0, connection);
		// Cloning the array is shallow, so the copy shares the element objects but can replace
		// slots independently.
		c.elements = elements.clone();
		c.isNull = isNull;
		return c;
	}

	@Override
	public String getSQLTypeName()
	{
		// The name is "SCHEMA.NAME", for example DEMO.TAGS, or the bare type name when no schema
		// is set.
		return (typeDescription.schema == null) ? typeDescription.typeName : typeDescription.schema + "." + typeDescription.typeName;
	}

	@Override
	public BaseData[] getValues()
	{
		return elements;
	}

	@Override
	public Object toObject(int startingTicks, int nFraction, int systemTicks, BaseConnection freshConn, BaseExceptions ef) throws SQLException
	{
		// The BaseArray keeps this value and converts its elements to Java objects only when
		// getArray is called.
		return new BaseArray(freshConn, this);
	}
}
