/*
 * Checks the bytes OracleTypeSupport writes for bind values: the length prefix, each scalar type
 * through writeValue, and whole named types through writeObject. Value hands one fixed Java object
 * to whichever getter the writer calls, so each case pins its input exactly. check wraps the value
 * in an element of the given type, writes it into a BinaryBuffer, and compares both the bytes and
 * the count returned. The named-type case decodes OracleDataTest's images and requires writeObject
 * to reproduce them byte for byte.
 */
package macromedia.jdbc.oracle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.Test;

import macromedia.jdbc.oracle.base.BaseData;
import macromedia.jdbc.oracle.base.BaseExceptions;
import macromedia.jdbc.oracle.base.BaseTimestamp;
import macromedia.jdbc.oracle.net8.Net8StreamInput;
import macromedia.jdbc.oracle.util.BinaryBuffer;
import macromedia.jdbc.oracle.util.ByteConverter;

public class OracleTypeSupportTest
{
	/**
	 * A bind value of the test's own, giving what it holds to any getter.
	 */
	static class Value extends BaseData
	{
		/**
		 * Held as given; each getter casts it, so a getter called for the wrong kind throws
		 * ClassCastException.
		 */
		final Object v;

		Value(Object v)
		{
			// Timestamps are typed TIMESTAMP and everything else VARCHAR; no connection is passed.
			super(null, v instanceof Timestamp ? Types.TIMESTAMP : Types.VARCHAR);
			this.v = v;
		}

		public BaseData copy()
		{
			// Returns itself, since v is final and the object has no other state.
			return this;
		}

		public String toStringValue(int form, BaseExceptions ef)
		{
			return (String) v;
		}

		public BigDecimal toBigDecimal(BaseExceptions ef)
		{
			return (BigDecimal) v;
		}

		public float toFloat(BaseExceptions ef)
		{
			return (Float) v;
		}

		public double toDouble(BaseExceptions ef)
		{
			return (Double) v;
		}

		public BaseTimestamp toTimestamp(int local, BaseExceptions ef)
		{
			return (BaseTimestamp) v;
		}

		public byte[] getBytes(int max, ByteConverter c, BaseExceptions ef)
		{
			return (byte[]) v;
		}
	}

	/**
	 * An empty type list, because the scalar cases need no named types.
	 */
	OracleImplConnection conn = new OracleImplConnection(new ArrayList<OracleTypeDescription>());
	OracleImplStatement imp = new OracleImplStatement(conn);

	static byte[] contents(BinaryBuffer buffer) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = buffer.getInputStream();
		// Reads one byte at a time until read returns -1.
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toByteArray();
	}

	static byte[] bytes(int... b)
	{
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) b[i];
		return r;
	}

	static BaseTimestamp ts(long millis, int nanos)
	{
		BaseTimestamp t = new BaseTimestamp(millis);
		t.setNanos(nanos);
		return t;
	}

	void check(int dataType, int precision, Object v, byte[] expected) throws Exception
	{
		OracleTypeElement elt = new OracleTypeElement(dataType, 0);
		elt.precision = precision;
		// The UTF-16BE converter makes character data two bytes per char. Type 112 with precision
		// 1 marks the element national, which the second CLOB case uses.
		elt.converter = new ByteConverter("UTF-16BE");
		elt.national = dataType == 112 && precision == 1;
		BinaryBuffer buffer = new BinaryBuffer(1000);
		int n = OracleTypeSupport.writeValue(elt, new Value(v), buffer, 0, imp, false);
		assertArrayEquals("type " + dataType + " " + v, expected, contents(buffer));
		// The count returned must equal the bytes written, length prefix included.
		assertEquals(expected.length, n);
	}

	@Test
	public void writeLengthUsesOneByteUpTo250ThenFeAndFourBytes() throws Exception
	{
		BinaryBuffer buffer = new BinaryBuffer(100);
		// 250 fits in one byte, 0xfa. 300 takes 0xfe followed by four big-endian bytes 0, 0, 1,
		// 0x2c (1*256+44), five in all, written from offset 1.
		assertEquals(1, OracleTypeSupport.writeLength(buffer, 0, 250));
		assertEquals(5, OracleTypeSupport.writeLength(buffer, 1, 300));
		assertArrayEquals(bytes(0xfa, 0xfe, 0, 0, 1, 0x2c), contents(buffer));
	}

	@Test
	public void writeValueWritesScalarsInTheirPublicFormats() throws Exception
	{
		// local is 14:30:15 in the JVM's own zone, and utc is the same wall clock in UTC. Database
		// and session zones of +02:00 and -03:30 make zone shifts visible in the bytes.
		long local = Timestamp.valueOf("2024-03-05 14:30:15").getTime();
		long utc = Instant.parse("2024-03-05T14:30:15Z").toEpochMilli();
		conn.databaseTimeZone = TimeZone.getTimeZone("GMT+02:00");
		conn.sessionTimeZone = TimeZone.getTimeZone("GMT-03:30");

		// VARCHAR2 through the element's own converter
		check(1, 0, "h\u00e9", bytes(4, 0, 0x68, 0, 0xe9));
		// NUMBER: exponent byte and base-100 digits; a negative one complemented and ended by 102
		check(6, 0, new BigDecimal("123.45"), bytes(4, 0xc2, 2, 24, 46));
		// For 123.45 the base-100 digits 1, 23 and 45 are stored plus one, as 2, 24, 46. For
		// -123.45 the exponent 0xc2 is complemented to 0x3d, each digit d becomes 101-d (100, 78,
		// 56), and 102 ends the number.
		check(6, 0, new BigDecimal("-123.45"), bytes(5, 0x3d, 100, 78, 56, 102));
		// 0.5 is the single digit 50, stored as 51 under exponent 0xc0. Zero is the lone byte
		// 0x80.
		check(6, 0, new BigDecimal("0.5"), bytes(2, 0xc0, 51));
		check(6, 0, BigDecimal.ZERO, bytes(1, 0x80));
		// More digits than the format holds: the value is written as exactly 1, the same bytes as
		// the integer 1.
		check(6, 0, new BigDecimal("1.0000000000000000000000000000000000000001"), bytes(2, 0xc1, 2));
		// DATE; TIMESTAMP with and without nanoseconds
		check(12, 0, ts(local, 0), bytes(7, 120, 124, 3, 5, 15, 31, 16));
		// 123456789 nanoseconds follow as four big-endian bytes, 0x075bcd15. With zero nanoseconds
		// they are left out and the length is 7.
		check(180, 9, ts(local, 123456789), bytes(11, 120, 124, 3, 5, 15, 31, 16, 7, 0x5b, 0xcd, 0x15));
		check(180, 9, ts(local, 0), bytes(7, 120, 124, 3, 5, 15, 31, 16));
		// BINARY_FLOAT, BINARY_DOUBLE: sign bit flipped when not negative, all bits when negative
		check(100, 0, 1.0f, bytes(4, 0xbf, 0x80, 0, 0));
		check(100, 0, -1.0f, bytes(4, 0x40, 0x7f, 0xff, 0xff));
		check(101, 0, 1.0, bytes(8, 0xbf, 0xf0, 0, 0, 0, 0, 0, 0));
		check(101, 0, -2.0, bytes(8, 0x3f, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff));
		// LOCAL TIME ZONE: the database zone's wall clock
		check(231, 0, ts(utc, 5), bytes(11, 120, 124, 3, 5, 17, 31, 16, 0, 0, 0, 5));
		// TIME ZONE: UTC wall clock, nanoseconds, zone hour+20 and minute+60
		check(181, 0, ts(utc, 0), bytes(13, 120, 124, 3, 5, 15, 31, 16, 0, 0, 0, 0, 17, 30));
		// The string carries its own +05:30 offset, so 16:30:15 there is 11:00:15 UTC: hour 12,
		// minute 1, second 16. 0.5 s is 500000000 ns (0x1dcd6500), and the zone bytes are 5+20 and
		// 30+60.
		check(181, 0, "2024-03-05 16:30:15.5 +05:30",
				bytes(13, 120, 124, 3, 5, 12, 1, 16, 0x1d, 0xcd, 0x65, 0, 25, 90));
		// BLOB and CLOB: the locator, header then value
		check(113, 0, bytes(1, 2), bytes(5, 1, 0, 0, 1, 2));
		// A plain CLOB writes one byte per character, while the national one goes through the
		// UTF-16BE converter, two bytes each. The header bytes differ between the two.
		check(112, 0, "hi", bytes(5, 2, 0x03, 0x69, 0x68, 0x69));
		check(112, 1, "hi", bytes(7, 2, 0x07, 0xd0, 0, 0x68, 0, 0x69));
		// A type with no encoding is refused
		try
		{
			// expected is null because writeValue must throw before any comparison is reached.
			check(2, 0, "1", null);
			fail();
		}
		catch (SQLException e)
		{
			assertEquals(OracleImplConnection.UNSUPPORTED_TYPE, e.getErrorCode());
		}
	}

	static byte[] encode(BaseData value, OracleImplConnection conn) throws Exception
	{
		BinaryBuffer buffer = new BinaryBuffer(1000);
		// Writes the value as a whole object through a fresh statement on the given connection.
		OracleTypeSupport.writeObject(value, buffer, new OracleImplStatement(conn));
		return contents(buffer);
	}

	@Test
	public void decodedNamedTypesEncodeToTheSameBytes() throws Exception
	{
		// An OracleDataTest instance supplies the type catalog and connection, so the images are
		// decoded against the types they were built for.
		OracleDataTest t = new OracleDataTest();
		// An array of two INNER structs, the second null
		int[] inners = { 0x88, 1, 0xfe, 0, 0, 0, 26, 1, 1, 0, 2, 0xfe, 0, 0, 0, 9, 0x84, 1, 0xfe, 0, 0, 0, 9, 1, 13, 0xff };
		// Attribute 4 of OUTER is the INNERS array type.
		OracleTypeArray innersType = (OracleTypeArray) t.outer.attributeTypes.get(4);

		BaseData outer = OracleDataNamedType.createStruct(t.outer, image(OracleDataTest.OUTER), true, t.ef, t.conn, false);
		assertArrayEquals(bytes(OracleDataTest.OUTER), encode(outer, t.conn));
		BaseData array = OracleDataNamedType.createArray(innersType, image(inners), t.ef, t.conn, false);
		assertArrayEquals(bytes(inners), encode(array, t.conn));
		// XMLTYPE is encoded from a struct wrapper whose attribute 0 holds the decoded value, not
		// from the decoded value itself.
		OracleBaseDataStruct xml = new OracleBaseDataStruct(t.xml, false, t.conn.connection);
		xml.attributes[0] = OracleDataNamedType.createStruct(t.xml, image(OracleDataTest.XML), true, t.ef, t.conn, false);
		assertArrayEquals(bytes(OracleDataTest.XML), encode(xml, t.conn));
	}

	/**
	 * A stream over a named-type image: a zero byte, then the object.
	 */
	static Net8StreamInput image(int[] object)
	{
		// Index 0 stays zero, the byte that createStruct and createArray read before the object.
		int[] b = new int[object.length + 1];
		System.arraycopy(object, 0, b, 1, object.length);
		return OracleDataTest.input(b);
	}
}
