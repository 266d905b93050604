package macromedia.jdbc.oracle;

/**
 * A BLOB made from a value. No server makes a temporary LOB here: the locator carries the value,
 * after a header of three bytes: 1 for a BLOB, then two zero bytes.
 */
public class OracleImplBlob
{
	public byte[] locator;

	/**
	 * The source is not used here.
	 */
	public OracleImplBlob(OracleImplStatement statement, Object source, byte[] value)
	{
		locator = makeLocator(1, (short) 0, value);
	}

	static byte[] makeLocator(int kind, short charsetId, byte[] value)
	{
		byte[] b = new byte[value.length + 3];
		b[0] = (byte) kind;
		b[1] = (byte) (charsetId >> 8);
		b[2] = (byte) charsetId;
		System.arraycopy(value, 0, b, 3, value.length);
		return b;
	}
}
