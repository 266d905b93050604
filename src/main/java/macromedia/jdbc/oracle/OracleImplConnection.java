package macromedia.jdbc.oracle;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;

import macromedia.jdbc.oracle.base.BaseColumnInfo;
import macromedia.jdbc.oracle.base.BaseConnection;
import macromedia.jdbc.oracle.base.BaseData;
import macromedia.jdbc.oracle.base.BaseTimestamp;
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

	// The ids of the database character set (AL32UTF8) and of the NCHAR set (AL16UTF16).
	public short databaseCharset = 873;
	public short nationalCharset = 2000;

	// The time zones of the session and of the database.
	public TimeZone sessionTimeZone = TimeZone.getDefault();
	public TimeZone databaseTimeZone = TimeZone.getDefault();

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

	/**
	 * Returns the timestamp whose local fields are those of the value in the database time zone.
	 */
	public BaseTimestamp toDatabaseTimeZone(Timestamp ts)
	{
		return toBaseTimestamp(ts.toInstant().atZone(databaseTimeZone.toZoneId()).toLocalDateTime());
	}

	/**
	 * Returns the timestamp whose local fields are those of the value in UTC.
	 */
	public BaseTimestamp toUtc(Timestamp ts)
	{
		return toBaseTimestamp(ts.toInstant().atZone(ZoneOffset.UTC).toLocalDateTime());
	}

	/**
	 * Parses "yyyy-mm-dd hh:mm:ss[.f...] +hh:mm" into the UTC timestamp; the zone's hours and
	 * minutes, both with the zone's sign, go into zone[0] and zone[1].
	 */
	public BaseTimestamp parseTimestampWithZone(String s, int[] zone)
	{
		s = s.trim();
		int sp = s.lastIndexOf(' ');
		String z = s.substring(sp + 1);
		int sign = z.charAt(0) == '-' ? -1 : 1;
		int colon = z.indexOf(':');
		zone[0] = sign * Integer.parseInt(z.substring(1, colon));
		zone[1] = sign * Integer.parseInt(z.substring(colon + 1));
		LocalDateTime local = Timestamp.valueOf(s.substring(0, sp).trim()).toLocalDateTime();
		return toBaseTimestamp(local.minusHours(zone[0]).minusMinutes(zone[1]));
	}

	/**
	 * The hours by which the session time zone is now behind UTC (negative east of UTC).
	 */
	public int sessionHoursBehindUtc()
	{
		return -sessionOffsetMinutes() / 60;
	}

	/**
	 * The minutes, beyond the whole hours, by which the session time zone is now behind UTC.
	 */
	public int sessionMinutesBehindUtc()
	{
		return -sessionOffsetMinutes() % 60;
	}

	private int sessionOffsetMinutes()
	{
		return sessionTimeZone.getOffset(System.currentTimeMillis()) / 60000;
	}

	private static BaseTimestamp toBaseTimestamp(LocalDateTime t)
	{
		Timestamp local = Timestamp.valueOf(t);
		BaseTimestamp ts = new BaseTimestamp(local.getTime());
		ts.setNanos(local.getNanos());
		return ts;
	}
}
