package macromedia.jdbc.oracle;

import java.sql.SQLException;
import java.util.List;

import macromedia.jdbc.oracle.base.BaseColumnInfo;
import macromedia.jdbc.oracle.base.BaseConnection;
import macromedia.jdbc.oracle.base.BaseData;
import macromedia.jdbc.oracle.util.ByteConverter;

/**
 * The implementation side of a connection to an Oracle database: its character sets, the type
 * descriptions it has been handed, and the data values it creates.
 */
public class OracleImplConnection
{
	/**
	 * The error code of a data type that has no data class.
	 */
	public static final int UNSUPPORTED_TYPE = 6004;

	public BaseConnection connection;

	// The database character set.
	public ByteConverter converter;

	// The element types of a value that comes without a description: binary, and character.
	public OracleTypeElement defaultElementType;
	public OracleTypeElement alternateElementType;

	List<OracleTypeDescription> typeDescriptions;

	public OracleImplConnection(List<OracleTypeDescription> typeDescriptions)
	{
		this.typeDescriptions = typeDescriptions;
		connection = new BaseConnection();
		connection.implConnection = this;
		converter = new ByteConverter("UTF-8");
		defaultElementType = new OracleTypeElement(23, 0);
		alternateElementType = new OracleTypeElement(1, 0);
		alternateElementType.converter = converter;
	}

	/**
	 * Returns the description of the named type, or null.
	 */
	public OracleTypeDescription findTypeDescription(String schema, String typeName)
	{
		for (OracleTypeDescription td : typeDescriptions)
		{
			if (td.schema.equals(schema) && td.typeName.equals(typeName))
				return td;
		}
		return null;
	}

	public BaseData createData(int dataType, BaseColumnInfo info) throws SQLException
	{
		return createSizedData(dataType, info, info.getMaxLength());
	}

	/**
	 * Returns an empty value of the data type with room for len bytes: 1 and 96 character, 23 RAW,
	 * 102 REF CURSOR, 108 named type, 10 and 20 a null placeholder. A null element comes with len -1.
	 */
	public BaseData createSizedData(int dataType, BaseColumnInfo info, int len) throws SQLException
	{
		len = Math.max(len, 0);
		switch (dataType)
		{
			case 1:
			case 96:
				ByteConverter c = (info instanceof OracleTypeElement) ? ((OracleTypeElement) info).converter : null;
				return new OracleDataChar(this, (c != null) ? c : converter, len);
			case 23:
				return new OracleDataRaw(this, info, len);
			case 102:
				return new OracleDataRefCursor(this, info);
			case 108:
				return new OracleDataNamedType(this, info);
			case 10:
			case 20:
				return new OracleDataNull(this);
			default:
				throw connection.getExceptions().createException(UNSUPPORTED_TYPE);
		}
	}
}
