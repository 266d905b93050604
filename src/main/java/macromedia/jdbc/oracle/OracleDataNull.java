/*
 * Represents a database NULL for a column or parameter that carries no data. The constructor marks
 * the value null, and every conversion method returns null, zero or false without reading
 * anything. During fetch, readContents and parseHeader consume at most a terminator, and only when
 * the default accessor is set. Both then hand off to the accessor's finishRead or finishParse, so
 * setAccessor must run before either of them.
 */
package macromedia.jdbc.oracle;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

import macromedia.jdbc.oracle.base.BaseData;
import macromedia.jdbc.oracle.base.BaseExceptions;
import macromedia.jdbc.oracle.base.BaseTimestamp;
import macromedia.jdbc.oracle.net8.Net8FetchReader;
import macromedia.jdbc.oracle.net8.Net8HeaderReader;
import macromedia.jdbc.oracle.net8.Net8Input;
import macromedia.jdbc.oracle.util.ByteConverter;
import macromedia.jdbc.oracle.util.UtilException;

/**
 * This class provides a value for any column or parameter which has no data being transmitted.
 */
public class OracleDataNull extends BaseData implements OracleData
{
	private static String footprint = "$Revision$";

	OracleAccessor accessor;

	// True when the accessor is the default one.
	boolean usesDefaultAccessor;

	/**
	 * This constructor builds a representation for a database NULL.
	 */
	public OracleDataNull(OracleImplConnection connection)
	{
		// Type code 151 identifies this null value; isNull is set here and no method of this class
		// clears it.
		type = 151;
		this.connection = connection.connection;
		isNull = true;
	}

	@Override
	public void setAccessor(OracleAccessor accessor)
	{
		this.accessor = accessor;
		// This is a reference comparison against OracleAccessor.DEFAULT, computed once here and
		// then tested by readContents and parseHeader.
		usesDefaultAccessor = accessor == OracleAccessor.DEFAULT;
	}

	/**
	 * This method is part of fetch for multiple rows; with the default accessor it reads the terminator.
	 */
	@Override
	public void readContents(Net8FetchReader stream) throws UtilException, SQLException
	{
		// With any other accessor, nothing is read from the stream before finishRead is called.
		if (usesDefaultAccessor)
			stream.readTerminator();
		accessor.finishRead(stream);
	}

	/**
	 * readFields and readBytes consume no bytes, so the stream position is left where the caller
	 * had it.
	 */
	@Override
	public void readFields(Net8FetchReader stream) throws UtilException, SQLException
	{
	}

	@Override
	public void readBytes(Net8Input stream, int len) throws UtilException, SQLException
	{
	}

	@Override
	public void parseHeader(Net8HeaderReader pipe) throws UtilException, SQLException
	{
		if (usesDefaultAccessor)
			pipe.skipTerminator();
		accessor.finishParse(pipe);
	}

	@Override
	public void reset()
	{
		// Do nothing
	}

	// JDBC look alike functions

	@Override
	public BaseData copy() throws SQLException
	{
		// Returns this same object rather than building a new one.
		return this;
	}

	@Override
	public String toStringValue(int form, BaseExceptions ef) throws SQLException
	{
		return null;
	}

	@Override
	public void skipValue(int type) throws SQLException
	{
	}

	@Override
	public BigDecimal toBigDecimal(BaseExceptions ef) throws SQLException
	{
		return null;
	}

	@Override
	public boolean toBoolean(BaseExceptions ef) throws SQLException
	{
		// Primitive conversions yield false or zero, while object conversions yield null.
		return false;
	}

	@Override
	public byte toByte(BaseExceptions ef) throws SQLException
	{
		return 0;
	}

	@Override
	public byte[] getBytes(int max, ByteConverter clr, BaseExceptions ef) throws SQLException
	{
		return null;
	}

	@Override
	public short toShort(BaseExceptions ef) throws SQLException
	{
		return 0;
	}

	@Override
	public int toInt(BaseExceptions ef) throws SQLException
	{
		return 0;
	}

	@Override
	public long toLong(BaseExceptions ef) throws SQLException
	{
		return 0;
	}

	@Override
	public float toFloat(BaseExceptions ef) throws SQLException
	{
		return 0.0f;
	}

	@Override
	public double toDouble(BaseExceptions ef) throws SQLException
	{
		return 0.0;
	}

	@Override
	public Date toDate(int local, BaseExceptions ef) throws SQLException
	{
		return null;
	}

	@Override
	public Time toTime(int local, BaseExceptions ef) throws SQLException
	{
		return null;
	}

	@Override
	public BaseTimestamp toTimestamp(int local, BaseExceptions ef) throws SQLException
	{
		return null;
	}
}
