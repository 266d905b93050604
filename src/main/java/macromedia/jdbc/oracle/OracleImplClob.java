package macromedia.jdbc.oracle;

import java.nio.charset.StandardCharsets;

/**
 * A CLOB made from a value. No server makes a temporary LOB here: the locator carries the value,
 * after a header of three bytes: 2 for a CLOB, then the character set id, big-endian. The value is
 * in UTF-16BE for the national set, else in the database set.
 */
public class OracleImplClob
{
	public byte[] locator;

	/**
	 * The source and extra arguments are not used here.
	 */
	public OracleImplClob(OracleImplStatement statement, Object source, short charsetId, boolean national, String value, Object extra)
	{
		byte[] b = national ? value.getBytes(StandardCharsets.UTF_16BE) : statement.implConn.converter.toBytes(value);
		locator = OracleImplBlob.makeLocator(2, charsetId, b);
	}
}
