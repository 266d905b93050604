/*
 * Decodes named types (structs, arrays and an XMLTYPE struct), RAW, ref cursor and null column
 * values from hand-built Net8 byte streams, and checks the Java values they give. The fields build
 * one small type catalog, and the connection is created knowing OUTER, RAWS and XMLTYPE. Each
 * stream is read through column or readContents. show flattens the result to one string, so nested
 * structs and arrays are compared in a single assertion. OracleTypeSupportTest reuses the images
 * and the catalog to check that encoding gives the same bytes back.
 */
package macromedia.jdbc.oracle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Array;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;

import org.junit.Test;

import macromedia.jdbc.oracle.base.BaseColumnInfoConstants;
import macromedia.jdbc.oracle.base.BaseData;
import macromedia.jdbc.oracle.base.BaseDataReader;
import macromedia.jdbc.oracle.base.BaseDataWriter;
import macromedia.jdbc.oracle.base.BaseExceptions;
import macromedia.jdbc.oracle.net8.Net8StreamInput;

public class OracleDataTest
{
	// Images as OracleTypeSupport.writeObject writes them.
	static final int[] RAWS = { 0x88, 1, 0xfe, 0, 0, 0, 14, 1, 1, 0, 2, 1, 12, 0xff };

	static final int[] OUTER = { 0x84, 1, 0xfe, 0, 0, 0, 62, 1, 10, 1, 11, 0xff,
			0xfe, 0, 0, 0, 14, 0x88, 1, 0xfe, 0, 0, 0, 14, 1, 1, 0, 2, 1, 12, 0xff,
			0xfe, 0, 0, 0, 25, 0x88, 1, 0xfe, 0, 0, 0, 25, 1, 1, 0, 1,
			0xfe, 0, 0, 0, 9, 0x84, 1, 0xfe, 0, 0, 0, 9, 1, 13, 0xfd };

	static final int[] XML = { 0x85, 1, 12, 1, 0, 0, 0, 4, '<', 'a', '/', '>' };

	/**
	 * Element type 23 with 0 as its second argument is the leaf attribute of every struct and
	 * array here.
	 */
	OracleTypeElement raw = new OracleTypeElement(23, 0);
	OracleTypeStruct inner = struct("INNER", raw);
	OracleTypeArray raws = named(new OracleTypeArray(raw), "RAWS");
	/**
	 * OUTER's attributes, in order, are raw, INNER, raw, RAWS, an INNERS array of INNER, and INNER
	 * again. Other code indexes into this list; attribute 4 is INNERS. INNER and INNERS are not in
	 * the connection's list.
	 */
	OracleTypeStruct outer = struct("OUTER", raw, inner, raw, raws, named(new OracleTypeArray(inner), "INNERS"), inner);
	OracleTypeStruct xml = struct("XMLTYPE");
	OracleImplConnection conn = new OracleImplConnection(Arrays.<OracleTypeDescription> asList(outer, raws, xml));
	BaseExceptions ef = conn.connection.getExceptions();

	static <T extends OracleTypeDescription> T named(T td, String name)
	{
		// Sets schema S and the name and returns the same object, so a constructor call can be
		// wrapped inline.
		td.schema = "S";
		td.typeName = name;
		return td;
	}

	static OracleTypeStruct struct(String name, OracleTypeDescription... attributes)
	{
		OracleTypeStruct td = named(new OracleTypeStruct(), name);
		td.attributeTypes.addAll(Arrays.asList(attributes));
		return td;
	}

	static Net8StreamInput input(int... bytes)
	{
		// Each int is narrowed to a byte, so 0xff becomes -1 in the stream.
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) bytes[i];
		return new Net8StreamInput(new ByteArrayInputStream(b));
	}

	/**
	 * A named-type column in row data: header, indicator 1, two bytes, the image as a run, then 0x7f.
	 */
	static Net8StreamInput row(int[] image)
	{
		// Ten bytes go around the image: nine before it and the 0x7f trailer after. Bytes 4 and 5
		// are 1, and byte 8 holds the image length in a single byte.
		int[] r = new int[image.length + 10];
		r[4] = 1;
		r[5] = 1;
		r[8] = image.length;
		System.arraycopy(image, 0, r, 9, image.length);
		r[r.length - 1] = 0x7f;
		return input(r);
	}

	/**
	 * Reads one value with the default accessor. It then requires the next byte to be the 0x7f
	 * trailer, so a decoder that reads too few or too many bytes fails here.
	 */
	OracleDataNamedType column(OracleTypeDescription td, Net8StreamInput in) throws Exception
	{
		OracleDataNamedType v = new OracleDataNamedType(conn, BaseColumnInfoConstants.NONE);
		v.setTypeDescription(td);
		v.setAccessor(OracleAccessor.DEFAULT);
		v.readContents(in);
		assertEquals(0x7f, in.readByte());
		return v;
	}

	static String show(Object o) throws SQLException
	{
		// Structs show as S and arrays as A. An Object[] becomes a parenthesised list with a space
		// after each element, and nesting is handled by recursion. For example, a struct whose one
		// attribute is the byte array 11 shows as S([11] ).
		if (o instanceof Struct)
			return "S" + show(((Struct) o).getAttributes());
		if (o instanceof Array)
			return "A" + show(((Array) o).getArray());
		if (o instanceof byte[])
			return Arrays.toString((byte[]) o);
		if (!(o instanceof Object[]))
			return String.valueOf(o);
		StringBuilder s = new StringBuilder("(");
		for (Object e : (Object[]) o)
			s.append(show(e)).append(' ');
		return s.append(')').toString();
	}

	String decoded(BaseData v) throws SQLException
	{
		return show(v.toObject(0, 0, 0, conn.connection, ef));
	}

	@Test
	public void namedTypeDecodes() throws Exception
	{
		// The expected text follows OUTER's attribute order: a raw, INNER, a null raw, RAWS with a
		// null second element, INNERS holding one INNER, and a null INNER.
		assertEquals("S([10] S([11] ) null A([12] null ) A(S([13] ) ) null )", decoded(column(outer, row(OUTER))));
		assertEquals("([12] null )", show(column(raws, row(RAWS)).toArrayValue(0, ef).getArray()));
		OracleDataNamedType x = column(xml, row(XML));
		// The XMLTYPE value must read back as the same text, both directly and through a Clob.
		assertEquals("<a/>", x.toStringValue(0, ef));
		Clob c = x.toClob(conn.connection, ef);
		assertEquals("<a/>", c.getSubString(1, (int) c.length()));
		// Without a description: text, and a CLOB as the object
		OracleDataNamedType u = column(null, row(XML));
		assertEquals("<a/>", u.toStringValue(0, ef));
		assertEquals("<a/>", ((Clob) u.toObject(0, 0, 0, conn.connection, ef)).getSubString(1, 4));
		// No attributes, a header ending in kind 25 and 20 bytes to skip, then the value
		int[] k = new int[31];
		k[1] = 0x85;
		k[3] = 30;
		k[8] = 25;
		k[29] = 7;
		k[30] = 8;
		// createStruct reads the raw stream with no row framing around it. getBytes must return
		// only the two value bytes, 7 and 8, at the end of the 31-byte input.
		assertArrayEquals(new byte[] { 7, 8 }, OracleDataNamedType.createStruct(xml, input(k), true, ef, conn, false).getBytes(-1, null, ef));
	}

	@Test
	public void namedTypeHeaderNullRefAndRefusals() throws Exception
	{
		OracleDataNamedType v = column(outer, row(OUTER));
		Net8StreamInput in = row(OUTER);
		// parseHeader runs on a fresh copy of the same row and must consume the whole column up to
		// the trailer, as readContents does.
		v.parseHeader(in);
		assertEquals(0x7f, in.readByte());

		// A row header of all zero bytes is a null value, for which toObject and getBytes both
		// give null.
		OracleDataNamedType n = column(outer, input(0, 0, 0, 0, 0, 0, 0, 0x7f));
		assertNull(n.toObject(0, 0, 0, conn.connection, ef));
		assertNull(n.getBytes(-1, null, ef));

		// The leading zero byte gives createStruct the layout it reads. Attribute 5 of the result,
		// the last INNER, must be null.
		int[] image = new int[OUTER.length + 1];
		System.arraycopy(OUTER, 0, image, 1, OUTER.length);
		OracleBaseDataStruct s = (OracleBaseDataStruct) OracleDataNamedType.createStruct(outer, input(image), true, ef, conn, false);
		assertTrue(s.attributes[5].isNull());

		try
		{
			// A non-null struct has no byte form, so getBytes must fail with a conversion error.
			v.getBytes(-1, null, ef);
			fail();
		}
		catch (SQLException e)
		{
			assertEquals(BaseData.CONVERSION_ERROR, e.getErrorCode());
		}
		try
		{
			// createData with type code 2 must be refused as unsupported.
			conn.createData(2, BaseColumnInfoConstants.NONE);
			fail();
		}
		catch (SQLException e)
		{
			assertEquals(OracleImplConnection.UNSUPPORTED_TYPE, e.getErrorCode());
		}
		try
		{
			// The image run ends early
			n.readContents(input(0, 0, 0, 0, 1, 1, 0, 0, 5, 0x84));
			fail();
		}
		catch (SQLException e)
		{
		}
	}

	@Test
	public void namedTypeKeptAndRestored() throws Exception
	{
		// Three ways of copying a value must each decode to the same text as the source: write and
		// read back through BaseDataWriter and BaseDataReader, copy, and copyFrom.
		OracleDataNamedType v = column(outer, row(OUTER));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		v.writeTo(new BaseDataWriter(out));
		OracleDataNamedType r = new OracleDataNamedType(conn, BaseColumnInfoConstants.NONE);
		r.readFrom(new BaseDataReader(new ByteArrayInputStream(out.toByteArray())));
		OracleDataNamedType f = new OracleDataNamedType(conn, BaseColumnInfoConstants.NONE);
		f.copyFrom(v);
		for (BaseData d : new BaseData[] { r, v.copy(), f })
			assertEquals(decoded(v), decoded(d));
		// The XMLTYPE flag must survive copy for a value that holds data and for a null one.
		assertTrue(column(xml, row(XML)).copy().isXmlType());
		assertTrue(column(xml, input(0, 0, 0, 0, 0, 0, 0, 0x7f)).copy().isXmlType());
	}

	@Test
	public void rawReadsGrowsAndCopies() throws Exception
	{
		// Declared length is 2. readContents reads the length byte 2 and the bytes 1 and 2.
		// readFields then reads the next length byte, 3, and three bytes, more than the declared
		// 2, so the value must grow and its copy must hold all three.
		OracleDataRaw r = new OracleDataRaw(conn, new OracleTypeElement(23, 2));
		r.setAccessor(OracleAccessor.DEFAULT);
		Net8StreamInput in = input(2, 1, 2, 3, 1, 2, 3);
		r.readContents(in);
		assertArrayEquals(new byte[] { 1, 2 }, r.getBytes(-1, null, ef));
		r.readFields(in);
		assertArrayEquals(new byte[] { 1, 2, 3 }, r.copy().getBytes(-1, null, ef));
	}

	@Test
	public void refCursorNumber() throws Exception
	{
		OracleDataRefCursor c = new OracleDataRefCursor(conn, BaseColumnInfoConstants.NONE);
		c.setAccessor(OracleAccessor.DEFAULT);
		// Each number is a length byte followed by big-endian bytes. So 1, 0xff gives 255, and 2,
		// 1, 2 gives 1*256+2 = 258.
		Net8StreamInput in = input(1, 0xff, 2, 1, 2);
		c.readContents(in);
		assertEquals(255, c.toShort(ef));
		c.readContents(in);
		assertEquals(258, c.toShort(ef));
	}

	@Test
	public void nullValue() throws Exception
	{
		OracleDataNull n = new OracleDataNull(conn);
		n.setAccessor(OracleAccessor.DEFAULT);
		// Across the three reads, exactly the two 0xff bytes are used up, so 0x7f must come next.
		Net8StreamInput in = input(0xff, 0xff, 0x7f);
		n.readContents(in);
		n.parseHeader(in);
		n.setAccessor(new OracleAccessor());
		n.readContents(in);
		assertEquals(0x7f, in.readByte());
		// Null converts to null for objects and to 0 and false for primitives.
		assertNull(n.toStringValue(0, ef));
		assertNull(n.toTimestamp(0, ef));
		assertEquals(0, n.toLong(ef));
		assertFalse(n.toBoolean(ef));
	}
}
