package macromedia.jdbc.oracle;

/**
 * The description of a collection type.
 */
public class OracleTypeArray extends OracleTypeDescription
{
	public OracleTypeDescription elementType;

	public OracleTypeArray(OracleTypeDescription elementType)
	{
		isArray = true;
		this.elementType = elementType;
	}
}
