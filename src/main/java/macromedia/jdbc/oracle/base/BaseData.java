package macromedia.jdbc.oracle.base;

import java.math.BigDecimal;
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
}
