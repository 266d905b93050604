package macromedia.jdbc.oracle;

/**
 * The description of an Oracle type: a named type (object or collection) or an element type.
 */
public class OracleTypeDescription
{
	public String schema;
	public String typeName;

	public boolean isStruct;
	public boolean isArray;

	// The java.sql.Types code, the Java class name and the kind name of the type.
	public int sqlType;
	public String className;
	public String kindName;
}
