package macromedia.jdbc.oracle;

import java.sql.SQLException;
import java.sql.Types;

import macromedia.jdbc.oracle.base.BaseConnection;
import macromedia.jdbc.oracle.base.BaseData;

/**
 * The value of a collection type: its elements in order.
 */
public class OracleBaseDataArray extends BaseData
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
		c.elements = elements.clone();
		c.isNull = isNull;
		return c;
	}
}
