/*
 * Holds one typed value with the connection it belongs to and a null flag, and declares every
 * conversion a value may offer. Each default getter throws the exception that BaseExceptions
 * builds for code 6003, so a subclass overrides only the conversions its type allows. copy and
 * copyFrom duplicate a value, and writeTo and readFrom are the matching pair for serializing
 * through BaseDataWriter and BaseDataReader.
 */
package macromedia.jdbc.oracle.base;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

import macromedia.jdbc.oracle.util.ByteConverter;

/**
 * A data value of a column, parameter or element. A getter that a type does not support throws a
 * conversion error.
 */
public abstract class BaseData
{
	/**
	 * The error code of a conversion that the type does not support.
	 */
	public static final int CONVERSION_ERROR = 6003;

	protected BaseConnection connection;
	protected int type;
	/**
	 * Only setNull and copyFrom change this flag here; reset does nothing by default, so nothing
	 * in this class clears it.
	 */
	protected boolean isNull;

	protected BaseData()
	{
	}

	protected BaseData(BaseConnection connection, int type)
	{
		this.connection = connection;
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public boolean isNull()
	{
		return isNull;
	}

	public void setNull()
	{
		isNull = true;
	}

	public abstract BaseData copy() throws SQLException;

	/**
	 * Copies the state common to all values.
	 */
	public void copyFrom(BaseData value) throws SQLException
	{
		// Only the null flag is copied here. Subclass fields are left untouched, so an override
		// has to copy them itself.
		isNull = value.isNull;
	}

	public void reset()
	{
	}

	public boolean isXmlType()
	{
		return false;
	}

	protected SQLException conversionError(BaseExceptions ef)
	{
		// Every unsupported conversion funnels through here, so the application sees error code
		// 6003 for each of them.
		return ef.createException(CONVERSION_ERROR);
	}

	public void skipValue(int type) throws SQLException
	{
	}

	public String toStringValue(int form, BaseExceptions ef) throws SQLException
	{
		throw conversionError(ef);
	}

	public BigDecimal toBigDecimal(BaseExceptions ef) throws SQLException
	{
		throw conversionError(ef);
	}

	public boolean toBoolean(BaseExceptions ef) throws SQLException
	{
		throw conversionError(ef);
	}

	public byte toByte(BaseExceptions ef) throws SQLException
	{
		throw conversionError(ef);
	}

	public byte[] getBytes(int max, ByteConverter clr, BaseExceptions ef) throws SQLException
	{
		throw conversionError(ef);
	}

	public short toShort(BaseExceptions ef) throws SQLException
	{
		throw conversionError(ef);
	}

	public int toInt(BaseExceptions ef) throws SQLException
	{
		throw conversionError(ef);
	}

	public long toLong(BaseExceptions ef) throws SQLException
	{
		throw conversionError(ef);
	}

	public float toFloat(BaseExceptions ef) throws SQLException
	{
		throw conversionError(ef);
	}

	public double toDouble(BaseExceptions ef) throws SQLException
	{
		throw conversionError(ef);
	}

	public Date toDate(int local, BaseExceptions ef) throws SQLException
	{
		throw conversionError(ef);
	}

	public Time toTime(int local, BaseExceptions ef) throws SQLException
	{
		throw conversionError(ef);
	}

	public BaseTimestamp toTimestamp(int local, BaseExceptions ef) throws SQLException
	{
		throw conversionError(ef);
	}

	public Clob toClob(BaseConnection conn, BaseExceptions ef) throws SQLException
	{
		throw conversionError(ef);
	}

	public BaseArray toArrayValue(int thisIsRaw, BaseExceptions ef) throws SQLException
	{
		throw conversionError(ef);
	}

	public BaseArray toArrayValueWith(int thisIsRaw, BaseContext context) throws SQLException
	{
		// Unlike toArrayValue, this takes the exception factory from the context rather than from
		// the caller.
		throw conversionError(context.getExceptionFactory());
	}

	/**
	 * Returns the value as the Java object the application gets for it.
	 */
	public Object toObject(int startingTicks, int nFraction, int systemTicks, BaseConnection freshConn, BaseExceptions ef) throws SQLException
	{
		// The default throws like the other getters. A subclass that can be read as an object
		// overrides it, as BaseDataBinary does by returning its bytes.
		throw conversionError(ef);
	}

	public InputStream getBinaryStream(int upToMaybe, BaseConnection conn, BaseExceptions ef, boolean shouldDeserialize) throws SQLException
	{
		throw conversionError(ef);
	}

	/**
	 * Serializes the value, to be restored by readFrom.
	 */
	public void writeTo(BaseDataWriter codec) throws SQLException
	{
		// No exception factory is passed in here, unlike the getters, so the connection's own
		// factory is used.
		throw conversionError(connection.getExceptions());
	}

	public void readFrom(BaseDataReader codec) throws SQLException
	{
		throw conversionError(connection.getExceptions());
	}
}
