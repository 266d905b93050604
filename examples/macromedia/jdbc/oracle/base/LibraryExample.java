/*
 * Builds type descriptions for a small object type, a collection of RAW and an XMLTYPE, and
 * registers them on an implementation connection. It reads row bytes into named-type columns and
 * prints the values. It then encodes the same object image back through the bind-value writer and
 * compares the result with the source bytes. Last, it writes and reads an SQLXML value, then sets
 * and releases savepoints. The helpers turn int tables into bytes, wrap images in row or value
 * framing, and render Struct and Array values recursively.
 */
package macromedia.jdbc.oracle.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Array;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.Arrays;

import macromedia.jdbc.oracle.OracleAccessor;
import macromedia.jdbc.oracle.OracleDataNamedType;
import macromedia.jdbc.oracle.OracleImplConnection;
import macromedia.jdbc.oracle.OracleImplStatement;
import macromedia.jdbc.oracle.OracleTypeArray;
import macromedia.jdbc.oracle.OracleTypeDescription;
import macromedia.jdbc.oracle.OracleTypeElement;
import macromedia.jdbc.oracle.OracleTypeStruct;
import macromedia.jdbc.oracle.OracleTypeSupport;
import macromedia.jdbc.oracle.net8.Net8StreamInput;
import macromedia.jdbc.oracle.util.BinaryBuffer;

/**
 * Drives the Oracle data library as the driver does, on bytes that stand for what a server sends.
 */
public class LibraryExample
{
	// DEMO.ITEM(CODE RAW, PART DEMO.PART(ID RAW), TAGS DEMO.TAGS (a collection of RAW)) holding
	// (0A0B, (0C), [0D, NULL]), as the server sends it.
	static final int[] ITEM = { 0x84, 1, 0xfe, 0, 0, 0, 31, 2, 0x0a, 0x0b, 1, 0x0c,
			0xfe, 0, 0, 0, 14, 0x88, 1, 0xfe, 0, 0, 0, 14, 1, 1, 0, 2, 1, 0x0d, 0xff };

	// SYS.XMLTYPE holding <note>hi</note>
	static final int[] XML = { 0x85, 1, 23, 1, 0, 0, 0, 4, '<', 'n', 'o', 't', 'e', '>', 'h', 'i',
			'<', '/', 'n', 'o', 't', 'e', '>' };

	public static void main(String[] args) throws Exception
	{
		// Code 23 with length 0 is a RAW whose length comes with each value, so it serves as every
		// scalar attribute and the collection's element type.
		OracleTypeElement raw = new OracleTypeElement(23, 0);
		OracleTypeStruct part = struct("PART", raw);
		OracleTypeArray tags = new OracleTypeArray(raw);
		// The schema must be set here, because findTypeDescription calls td.schema.equals on every
		// registered description, and a null schema would throw a NullPointerException.
		tags.schema = "DEMO";
		tags.typeName = "TAGS";
		// The attributes are given in declaration order, and the struct value's attribute slots
		// follow that order.
		OracleTypeStruct item = struct("ITEM", raw, part, tags);
		// With no attributes, the value still gets one slot in OracleBaseDataStruct, which holds
		// its whole content.
		OracleTypeStruct xmlType = struct("XMLTYPE");
		xmlType.schema = "SYS";
		// Every description that a lookup by schema and name may need must be in this list; the
		// bare RAW element is never looked up, so it is left out.
		OracleImplConnection conn = new OracleImplConnection(Arrays.<OracleTypeDescription> asList(item, part, tags, xmlType));
		BaseConnection connection = conn.connection;
		BaseExceptions ef = connection.getExceptions();

		// A named-type column of a fetched row
		OracleDataNamedType column = column(conn, item, ITEM);
		// For a struct, toObject wraps the value in a BaseDataWrapper bound to the given
		// connection; the three tick arguments are zero here.
		Struct s = (Struct) column.toObject(0, 0, 0, connection, ef);
		System.out.println("Struct " + s.getSQLTypeName() + ": " + show(s));

		OracleDataNamedType xml = column(conn, xmlType, XML);
		System.out.println("XMLTYPE text: " + xml.toStringValue(0, ef));

		// The same value encoded back as a bind value
		BaseData value = OracleDataNamedType.createStruct(item, image(ITEM), true, ef, conn, false);
		BinaryBuffer buffer = new BinaryBuffer(Integer.MAX_VALUE);
		// writeObject returns the byte count it wrote, and the bytes themselves are read back from
		// the buffer's stream.
		int size = OracleTypeSupport.writeObject(value, buffer, new OracleImplStatement(conn));
		System.out.println("Encoded again, " + size + " bytes, equal to what was read: " + Arrays.equals(bytes(ITEM), read(buffer.getInputStream())));

		// An SQLXML value written by the application and read by the driver
		SQLXML sqlxml = connection.createSQLXML();
		sqlxml.setString("<order id=\"7\"/>");
		System.out.println("SQLXML read by the driver: " + ((OracleSqlXml) sqlxml).readString());

		// Savepoints
		Savepoint first = connection.setSavepoint(null);
		Savepoint named = connection.setSavepoint("AFTER_ITEM");
		System.out.println("Savepoints: " + connection.savepoints.getSavepointName(first) + ", " + named.getSavepointName() + " (id " + ((OracleSavepoint) named).id + ")");
		connection.releaseSavepoint(first);
		System.out.println("Released the first and all after it; the next unnamed one is " + connection.savepoints.getSavepointName(connection.setSavepoint(null)));
	}

	static OracleTypeStruct struct(String name, OracleTypeDescription... attributes)
	{
		OracleTypeStruct td = new OracleTypeStruct();
		td.schema = "DEMO";
		td.typeName = name;
		td.attributeTypes.addAll(Arrays.asList(attributes));
		return td;
	}

	/**
	 * Reads the column from its row bytes: header, null indicator, two bytes, then the image.
	 */
	static OracleDataNamedType column(OracleImplConnection conn, OracleTypeDescription td, int[] image) throws Exception
	{
		// Nine framing bytes come before the image, so the 31-entry ITEM gives a 40-byte row with
		// 31 at index 8.
		byte[] row = new byte[image.length + 9];
		row[4] = 1;
		row[5] = 1;
		row[8] = (byte) image.length;
		System.arraycopy(bytes(image), 0, row, 9, image.length);
		OracleDataNamedType column = new OracleDataNamedType(conn, BaseColumnInfoConstants.NONE);
		// The description and accessor must be set before readContents, which uses them to read
		// the value; the default accessor has nothing left to read.
		column.setTypeDescription(td);
		column.setAccessor(OracleAccessor.DEFAULT);
		column.readContents(new Net8StreamInput(new ByteArrayInputStream(row)));
		return column;
	}

	/**
	 * A stream over an image as the value keeps it: a zero byte, then the object.
	 */
	static Net8StreamInput image(int[] object)
	{
		byte[] b = new byte[object.length + 1];
		System.arraycopy(bytes(object), 0, b, 1, object.length);
		return new Net8StreamInput(new ByteArrayInputStream(b));
	}

	static byte[] bytes(int[] values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	static byte[] read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// This reads until read returns -1, so it takes everything the buffer's stream holds.
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toByteArray();
	}

	/**
	 * A Struct is shown as its attributes in parentheses, an Array as "Array" followed by its
	 * elements, a byte array as hex, for example {0x0A, 0x0B} as 0x0A0B, and anything else, null
	 * included, through String.valueOf.
	 */
	static String show(Object o) throws Exception
	{
		if (o instanceof Struct)
			return show(((Struct) o).getAttributes());
		if (o instanceof Array)
			return "Array" + show(((Array) o).getArray());
		StringBuilder b = new StringBuilder("0x");
		if (o instanceof byte[])
		{
			for (byte x : (byte[]) o)
				b.append(String.format("%02X", x));
			return b.toString();
		}
		if (!(o instanceof Object[]))
			return String.valueOf(o);
		b = new StringBuilder("(");
		for (Object e : (Object[]) o)
			b.append(b.length() > 1 ? ", " : "").append(show(e));
		return b.append(')').toString();
	}
}
