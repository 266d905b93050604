package macromedia.jdbc.oracle;

import macromedia.jdbc.oracle.base.BaseColumnInfo;
import macromedia.jdbc.oracle.util.ByteConverter;

/**
 * The description of a scalar attribute or element type.
 */
public class OracleTypeElement extends OracleTypeDescription implements BaseColumnInfo
{
	// The Oracle data type code, e.g. 1 VARCHAR2, 23 RAW.
	public int dataType;

	// The declared length; 0 when the length comes with each value.
	public int length;

	// The form handed to the value's string and byte getters.
	public int form;

	// The character set of a character type.
	public ByteConverter converter;

	// The fractional-second precision of a timestamp type.
	public int precision;

	// True for a national character set type.
	public boolean national;

	public OracleTypeElement(int dataType, int length)
	{
		this.dataType = dataType;
		this.length = length;
	}

	@Override
	public int getMaxLength()
	{
		return length;
	}
}
