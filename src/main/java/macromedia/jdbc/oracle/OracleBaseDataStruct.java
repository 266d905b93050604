/*
 * Holds an object-type value as one slot per attribute, in declaration order. It names itself by
 * its type description and hands itself to JDBC callers as a BaseDataWrapper; copies share the
 * attribute objects.
 */
package macromedia.jdbc.oracle;

import java.sql.SQLException;

import macromedia.jdbc.oracle.base.BaseConnection;
import macromedia.jdbc.oracle.base.BaseData;
import macromedia.jdbc.oracle.base.BaseDataWrapper;
import macromedia.jdbc.oracle.base.BaseExceptions;
import macromedia.jdbc.oracle.base.BaseWrappedData;

/**
 * The value of an object type: its attributes in declaration order.
 */
public class OracleBaseDataStruct extends BaseWrappedData
{
	public OracleTypeStruct typeDescription;

	/**
	 * A type with no attributes, such as XMLTYPE, holds its one value in the first slot.
	 */
	public BaseData[] attributes;

	public OracleBaseDataStruct(OracleTypeStruct typeDescription, boolean preserve, BaseConnection connection)
	{
		super(connection, 23);
		this.typeDescription = typeDescription;
		// There is always at least one slot: three attributes give three slots, and XMLTYPE with
		// none gives one.
		attributes = new BaseData[Math.max(1, typeDescription.attributeTypes.size())];
	}

	@Override
	public BaseData copy() throws SQLException
	{
		OracleBaseDataStruct c = new OracleBaseDataStruct(typeDescription, false, connection);
		// The clone is shallow, so the copy's slots point at the same attribute values.
		c.attributes = attributes.clone();
		c.isNull = isNull;
		return c;
	}

	@Override
	public String getSQLTypeName()
	{
		// The name is "SCHEMA.NAME", for example SYS.XMLTYPE, or the bare type name when no schema
		// is set.
		return (typeDescription.schema == null) ? typeDescription.typeName : typeDescription.schema + "." + typeDescription.typeName;
	}

	@Override
	public BaseData[] getValues()
	{
		return attributes;
	}

	@Override
	public Object toObject(int startingTicks, int nFraction, int systemTicks, BaseConnection freshConn, BaseExceptions ef) throws SQLException
	{
		// The wrapper is bound to the connection passed in, not to the one this value was built
		// with.
		return new BaseDataWrapper(freshConn, this);
	}
}
