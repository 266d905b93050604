package macromedia.jdbc.oracle;

import java.util.List;

import macromedia.jdbc.oracle.base.BaseConnection;
import macromedia.jdbc.oracle.util.ByteConverter;

/**
 * The implementation side of a connection to an Oracle database: its character sets, the type
 * descriptions it has been handed, and the data values it creates.
 */
public class OracleImplConnection
{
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
}
