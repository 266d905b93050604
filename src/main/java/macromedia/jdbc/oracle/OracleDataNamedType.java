package macromedia.jdbc.oracle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Clob;
import java.sql.SQLException;

import macromedia.jdbc.oracle.base.BaseArray;
import macromedia.jdbc.oracle.base.BaseColumnInfo;
import macromedia.jdbc.oracle.base.BaseColumnInfoConstants;
import macromedia.jdbc.oracle.base.BaseConnection;
import macromedia.jdbc.oracle.base.BaseContext;
import macromedia.jdbc.oracle.base.BaseData;
import macromedia.jdbc.oracle.base.BaseDataImage;
import macromedia.jdbc.oracle.base.BaseDataReader;
import macromedia.jdbc.oracle.base.BaseDataWrapper;
import macromedia.jdbc.oracle.base.BaseDataWriter;
import macromedia.jdbc.oracle.base.BaseExceptions;
import macromedia.jdbc.oracle.base.BaseWrappedData;
import macromedia.jdbc.oracle.net8.Net8FetchReader;
import macromedia.jdbc.oracle.net8.Net8HeaderReader;
import macromedia.jdbc.oracle.net8.Net8Input;
import macromedia.jdbc.oracle.net8.Net8StreamInput;
import macromedia.jdbc.oracle.util.BinaryBuffer;
import macromedia.jdbc.oracle.util.ByteConverter;
import macromedia.jdbc.oracle.util.UtilException;

/**
 * This class represents data of a named/compound Oracle type. This is generally
 * either an object or array. Data may be instantiated even when there is no
 * type description.
 */
public class OracleDataNamedType extends BaseDataImage implements OracleData
{
	/**
	 * This value keeps its bytes as an image and decodes them into a struct or array only when a
	 * getter asks, from a fresh stream each time.
	 */
	private static String footprint = "$Revision$";

	// The type description of this value; may be null.
	private OracleTypeDescription typeDescription;

	// Passed on to the elements created when the image is decoded.
	boolean preserveFlag;

	// True if the type description names an XMLTYPE.
	boolean xmlType;

	/**
	 * Must be set before readContents or parseHeader, since both call it on every path.
	 */
	OracleAccessor accessor;

	/**
	 * This is a copy constructor
	 */
	public OracleDataNamedType(OracleDataNamedType src)
	{
		super(src.connection, src.type);

		isNull = src.isNull;
		typeDescription = src.typeDescription;
		xmlType = src.xmlType;
		preserveFlag = src.preserveFlag;
	}

	/**
	 * The image starts empty, and the type description stays null until setTypeDescription is
	 * called.
	 */
	public OracleDataNamedType(OracleImplConnection connection, BaseColumnInfo info)
	{
		super(connection.connection, 172);
		image = new BinaryBuffer(Integer.MAX_VALUE);
	}

	/**
	 * This method return true if the server has sent us an XMLTYPE.
	 */
	@Override
	public boolean isXmlType()
	{
		return xmlType;
	}

	public OracleTypeDescription getTypeDescription()
	{
		return typeDescription;
	}

	/**
	 * xmlType is recomputed on every call, so passing null or another type clears it. The name
	 * match is exact and case-sensitive.
	 */
	public void setTypeDescription(OracleTypeDescription td)
	{
		typeDescription = td;

		xmlType = false;
		if (td != null)
		{
			if (td.typeName.compareTo("XMLTYPE") == 0)
			{
				xmlType = true;
			}
		}
	}

	@Override
	public void setAccessor(OracleAccessor accessor)
	{
		this.accessor = accessor;
	}

	public void setPreserveFlag(boolean preserveFlag)
	{
		this.preserveFlag = preserveFlag;
	}

	@Override
	public void readContents(Net8FetchReader stream) throws UtilException, SQLException
	{
		image.clear();

		// Skips a fixed 4 bytes plus the stream's header padding to reach the null indicator. The
		// header must be ended before any image bytes are read.
		stream.skipBytes(4 + stream.headerPadding());

		int nv = (int) stream.readNullIndicator();
		stream.endHeader();
		// A zero indicator means SQL NULL, and the image is left empty.
		if (nv == 0)
		{
			isNull = true;
		}
		else
		{
			isNull = false;
			// Offset 0 of the image holds a zero byte and the payload is read from offset 1.
			// Decoding in the getters expects this layout.
			image.writeByte(0L, (byte) 0);
			try
			{
				stream.readImage(1L, image);
			}
			catch (Exception e)
			{
				throw connection.getExceptions().wrapException(e);
			}
		}

		// The accessor finishes the read on both the null and the non-null path.
		accessor.finishRead(stream);
	}

	/**
	 * This version of readBytes is to be used only when fetching from a compound
	 * value, and never when fetching from a named type column.
	 */
	@Override
	public void readFields(Net8FetchReader stream) throws UtilException, SQLException
	{
		readContents(stream);
	}

	/**
	 * This method does not follow TTC protocol, it is called at the finest level
	 * of fetch when the header has been scanned looking for a null indicator,
	 * and the result is positive.
	 */
	@Override
	public void readBytes(Net8Input stream, int len) throws UtilException, SQLException
	{
		// The buffer is of the wrong type, so we must use temp.
		image.clear();
		// Exactly len bytes are requested. A len of zero leaves the image empty, which marks the
		// value null.
		byte[] temp = new byte[len];
		stream.read(temp, 0, len);
		image.writeBytes(image.length(), temp);
		isNull = (image.length() == 0);
	}

	/**
	 * This method does not read the data, it just parses the header of a named
	 * type, to determine if it is null.
	 */
	@Override
	public void parseHeader(Net8HeaderReader pipe) throws UtilException, SQLException
	{
		// This uses the same layout as readContents: 4 bytes plus the header offset before the
		// indicator. The two bytes after the indicator are always skipped, and a terminator
		// follows only when the indicator is non-zero.
		pipe.skipHeaderBytes(4 + pipe.headerOffset());
		int nv = (int) pipe.readHeaderIndicator();

		pipe.skipHeaderBytes(2);
		if (nv != 0)
		{
			pipe.skipTerminator();
		}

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
		// The copy constructor leaves the image out; copyFrom brings it across.
		OracleDataNamedType c = new OracleDataNamedType(this);
		c.copyFrom(this);
		return c;
	}

	/**
	 * When writing a JDBC Struct or Array as input, it isn't enough just to set the SQL type.
	 * We must set the name too; and then create a full OracleDataNamedType.
	 */
	@Override
	public void copyFrom(BaseData value) throws SQLException
	{
		// Only a source built with this class's own type code brings its description, flag and
		// image across. For any other source, or a null one, only the base state is copied.
		super.copyFrom(value);
		if (!isNull)
		{
			if (value.getType() == 172)
			{
				// It is a named type, possibly an array.
				OracleDataNamedType v = (OracleDataNamedType) value;
				setTypeDescription(v.typeDescription);
				preserveFlag = v.preserveFlag;
				// An existing image is truncated and reused rather than replaced.
				if (image == null)
				{
					image = new BinaryBuffer(Integer.MAX_VALUE);
				}
				else
				{
					try
					{
						image.truncate(0L);
					}
					catch (UtilException ex)
					{
						throw connection.getExceptions().wrapException(ex);
					}
				}
				try
				{
					image.writeStream(0L, v.image.getInputStream());
				}
				catch (Exception e)
				{
					throw connection.getExceptions().wrapException(e);
				}
			}
		}

		return;
	}

	/**
	 * Serializes this Oracle object into <code>codec</code>.
	 * 
	 * @param codec the writer to which the object is serialized
	 * 
	 * @throws SQLException if an error occurred while serializing
	 */
	@Override
	public void writeTo(BaseDataWriter codec) throws SQLException
	{
		// The field order must match readFrom exactly. A non-null value needs a type description
		// here.
		codec.writeBoolean(isNull);
		if (!isNull)
		{
			codec.writeString(typeDescription.schema);
			codec.writeString(typeDescription.typeName);
			codec.writeBoolean(preserveFlag);
			codec.writeStream(image.getInputStream(), false);
		}
	}

	/**
	 * Deserializes this Oracle object from <code>codec</code>.
	 * 
	 * @param codec the reader from which the object is deserialized
	 * 
	 * @throws SQLException if an error occurred while deserializing
	 */
	@Override
	public void readFrom(BaseDataReader codec) throws SQLException
	{
		isNull = codec.readBoolean();
		if (!isNull)
		{
			String schema = codec.readString();
			String typeName = codec.readString();
			// The description is looked up by schema and name on this connection, and
			// setTypeDescription also refreshes xmlType.
			setTypeDescription(((OracleImplConnection) connection.implConnection).findTypeDescription(schema, typeName));
			preserveFlag = codec.readBoolean();

			// Now read in the actual data into the image
			InputStream imageStream = codec.readStream();

			if (image == null)
			{
				image = new BinaryBuffer(Integer.MAX_VALUE);
			}
			else
			{
				try
				{
					image.truncate(0L);
				}
				catch (UtilException ex)
				{
					throw connection.getExceptions().wrapException(ex);
				}
			}
			try
			{
				image.writeStream(0L, imageStream);
			}
			catch (Exception e)
			{
				throw connection.getExceptions().wrapException(e);
			}
		}

		// Any cached conversion belongs to the previous image, so it is dropped, also when the
		// incoming value is null.
		converted = false;
		convertedValue = null;

		return;

	}

	/**
	 * This static function is called by the struct, array and local array classes to create new values for elements.
	 * 
	 * @throws SQLException
	 */
	static public BaseData createElement(int len, Net8Input pipe, OracleTypeDescription myElementDescription, BaseExceptions ef, OracleImplConnection connection, boolean preservedBinary) throws SQLException
	{
		try
		{
			// The element's declared length sizes the data object, and zero falls back to the wire
			// length. For example, te.length 0 and len 12 give a size of 12.
			OracleTypeElement te = (OracleTypeElement) myElementDescription;
			int alternateLength = te.length;
			if (alternateLength == 0)
				alternateLength = len;
			BaseData column = connection.createSizedData(te.dataType, te, alternateLength);
			// A length of zero or less yields a null value, and nothing is read from the pipe.
			if (len <= 0)
				column.setNull();
			else
				((OracleData) column).readBytes(pipe, len);
			return column;
		}
		catch (UtilException e)
		{
			throw ef.wrapException(e);
		}
	}

	/**
	 * This static function is called to create the value of a struct from the pipe.
	 * Returns null for a REF without inlined attribute values.
	 */
	static public BaseData createStruct(OracleTypeStruct td, Net8Input pipe, boolean isUserObject, BaseExceptions ef, OracleImplConnection connection, boolean preservedBinaryFlag) throws SQLException
	{
		try
		{
			// A value without a description is read as a struct without attributes.
			int attributeCount = (td == null) ? 0 : td.attributeTypes.size();

			// A nested struct with attributes only checks the REF flag. Top-level user objects and
			// structs without attributes read the full header.
			if (!isUserObject && attributeCount != 0)
			{
				// A set flag marks a REF without inlined values: one byte is consumed and null is
				// returned, and callers put a null placeholder in its place.
				if (pipe.peekFlag())
				{
					pipe.skip(1);
					return null;
				}
			}
			else
			{
				// A null marker yields a non-null value flagged as null, so callers do not mistake
				// it for a REF.
				if (pipe.readNumber() == -1)
				{ // 0xFF
					// For solely a null, we return an untyped value.
					BaseData nullValue = connection.createData(20, BaseColumnInfoConstants.NONE); // Just build type information, no data.
					nullValue.setNull(); // Mark as null!
					return nullValue;
				}
				pipe.readByte();
				pipe.skip(1);
				if (attributeCount == 0)
				{
					// No attributes: the value is a single element with its own header.
					int hasValue = 1;
					int len;
					// The byte -2 flags a four-byte length that follows. Otherwise the byte itself
					// is the length. Header overhead is subtracted: 7 in the long form and 3 in
					// the short form. For example, a length byte of 0x20 gives 32 - 3 = 29.
					byte lengthByte = pipe.readByte();
					if (lengthByte == -2)
						len = pipe.readInt() - 7;
					else
						len = (lengthByte & 0xff) - 3;
					OracleTypeElement elementType = connection.defaultElementType;
					pipe.skip(1);
					int skipCount;
					// Each test consumes a byte, so the tests read consecutive bytes. A 1, or a 2
					// followed by a 2, means no value, and the rest of the header is skipped.
					if (pipe.readByte() == 1)
					{
						hasValue = 0;
						skipCount = len - 2;
						len = 0;
					}
					else if (pipe.readByte() == 2)
					{
						if (pipe.readByte() == 2)
						{
							hasValue = 0;
							skipCount = len - 4;
							len = 0;
						}
						else
						{
							byte kind = pipe.readByte();
							// Kind 25 leaves 20 header bytes to skip. Kinds 4 and 20 pick the
							// alternate element type, and any other kind picks the default.
							if (kind == 25)
							{
								skipCount = 20;
								len -= 25;
							}
							else
							{
								skipCount = 0;
								len -= 5;
								if (kind != 4 && kind != 20)
									elementType = connection.defaultElementType;
								else
									elementType = connection.alternateElementType;
							}
						}
					}
					else
					{
						pipe.skip(1);
						byte kind = pipe.readByte();
						if (kind == 25)
						{
							skipCount = 20;
							len -= 25;
						}
						else
						{
							skipCount = 0;
							len -= 5;
							if (kind != 4 && kind != 20)
								elementType = connection.defaultElementType;
							else
								elementType = connection.alternateElementType;
						}
					}
					if (skipCount > 0)
						pipe.skip(skipCount);
					// Without a value, null is returned, which callers treat as a non-inlined REF.
					if (hasValue != 0)
						return createElement(len, pipe, elementType, ef, connection, preservedBinaryFlag);
					return null;
				}
				// This number precedes the attributes and is discarded.
				pipe.readNumber();
			}

			// Attributes are decoded in declaration order straight off the pipe, so each one must
			// be fully consumed before the next.
			OracleBaseDataStruct userObject = new OracleBaseDataStruct(td, false, connection.connection);
			for (int i = 0; i < attributeCount; i++)
			{
				// attributeTypes contains descriptors of all fields of the ADT, in order.
				OracleTypeDescription type = td.attributeTypes.get(i);
				if (type.isStruct) // STRUCT
				{
					BaseData struct = createStruct((OracleTypeStruct) type, pipe, false, ef, connection, preservedBinaryFlag);
					if (struct == null)
					{
						// This is a non-inlined literal REF, return a null value.
						BaseData ref = connection.createData(10, BaseColumnInfoConstants.NONE); // Just build type information, no data.
						ref.setNull(); // Mark as null!
						userObject.attributes[i] = ref;
					}
					else
						userObject.attributes[i] = struct;
				}
				else if (type.isArray)
				{
					userObject.attributes[i] = createArray((OracleTypeArray) type, pipe, ef, connection, preservedBinaryFlag);
				}
				else // Non-STRUCT, non-Array type
				{
					// Scalar attributes carry their own length prefix, and a length of zero or
					// less becomes null.
					int len = pipe.readNumber();
					userObject.attributes[i] = createElement(len, pipe, type, ef, connection, preservedBinaryFlag);
				}
			}

			return userObject;

		}
		catch (UtilException e)
		{
			throw ef.wrapException(e);
		}
	}

	/**
	 * This static function is called to create the value of an array from the pipe.
	 */
	public static OracleBaseDataArray createArray(OracleTypeArray arrayType, Net8Input pipe, BaseExceptions ef, OracleImplConnection connection, boolean preservedBinaryFlag) throws SQLException
	{
		try
		{
			// First byte is null flag.
			if (pipe.readNumber() == -1) // 0xFF
				return null;
			pipe.skip(1);

			pipe.skip(1);
			pipe.readNumber();
			pipe.readSize();
			pipe.skip(1); // The next NV is the number of elements.
			// The element count sizes the elements array, and the elements follow in order.
			int numberOfElements = (int) pipe.readNumber();

			OracleBaseDataArray anArray = new OracleBaseDataArray(arrayType, numberOfElements, connection.connection);
			if (arrayType.elementType.isStruct) // Array of structs
			{
				OracleTypeStruct structType = (OracleTypeStruct) arrayType.elementType;
				for (int i = 0; i < numberOfElements; i++)
				{
					BaseData struct = createStruct(structType, pipe, true, ef, connection, preservedBinaryFlag);
					if (struct == null)
					{
						// This is a non-inlined literal REF, return a null value.
						BaseData ref = connection.createData(10, BaseColumnInfoConstants.NONE); // Just build type information, no data.
						ref.setNull(); // Mark as null!
						anArray.elements[i] = ref;
					}
					else
						anArray.elements[i] = struct;
				}
			}
			else if (arrayType.elementType.isArray)
			{
				// Array of Arrays.
				OracleTypeArray elementArrayType = (OracleTypeArray) arrayType.elementType;
				for (int i = 0; i < numberOfElements; i++)
				{
					anArray.elements[i] = createArray(elementArrayType, pipe, ef, connection, preservedBinaryFlag);
				}
			}
			else // Array of atomic types
				for (int i = 0; i < numberOfElements; i++)
				{
					int len = pipe.readNumber();
					anArray.elements[i] = createElement(len, pipe, arrayType.elementType, ef, connection, preservedBinaryFlag);
				}

			return anArray;

		}
		catch (UtilException e)
		{
			throw ef.wrapException(e);
		}
	}

	/**
	 * This method returns this value as a CLOB, or throws an error.
	 */
	@Override
	public Clob toClob(BaseConnection conn, BaseExceptions ef) throws SQLException
	{
		// The value is decoded from a new stream over the image on each call, and nothing is
		// cached.
		Net8StreamInput stream = new Net8StreamInput(image.getInputStream());

		BaseData lob = createStruct((OracleTypeStruct) typeDescription, stream, true, ef, (OracleImplConnection) connection.implConnection, preserveFlag);
		if (lob == null)
			throw ef.createException(10450);
		return lob.toClob(conn, ef); // Recursion on the constituent of the Clob.
	}

	/**
	 * This method return this value as a JDBC Array, or throws an error.
	 */
	@Override
	public BaseArray toArrayValue(int thisIsRaw, BaseExceptions ef) throws SQLException
	{
		if (isNull)
			return null;
		// Struct descriptions and values without a description cannot become arrays.
		if (typeDescription == null || typeDescription.isStruct)
			throw conversionError(ef);

		Net8StreamInput stream = new Net8StreamInput(image.getInputStream());

		OracleBaseDataArray array = createArray((OracleTypeArray) typeDescription, stream, ef, (OracleImplConnection) connection.implConnection, preserveFlag);
		return new BaseArray(connection, array);
	}

	/**
	 * This method return this value as a JDBC Array, or throws an error.
	 */
	@Override
	public BaseArray toArrayValueWith(int thisIsRaw, BaseContext context) throws SQLException
	{
		if (isNull)
			return null;
		BaseExceptions ef = context.getExceptionFactory();
		if (typeDescription == null || typeDescription.isStruct)
			throw conversionError(ef);

		Net8StreamInput stream = new Net8StreamInput(image.getInputStream());

		OracleBaseDataArray array = createArray((OracleTypeArray) typeDescription, stream, ef, (OracleImplConnection) connection.implConnection, preserveFlag);
		return new BaseArray(connection, array);
	}

	/**
	 * This method returns this value as a String, or throws an error.
	 */
	@Override
	public String toStringValue(int form, BaseExceptions ef) throws SQLException
	{
		if (isNull)
			return null;

		// Only XMLTYPE, or a value with no description, passes this check.
		if (typeDescription != null && typeDescription.typeName.compareTo("XMLTYPE") != 0)
			throw conversionError(ef);

		Net8StreamInput stream = new Net8StreamInput(image.getInputStream());

		BaseData xml = createStruct((OracleTypeStruct) typeDescription, stream, true, ef, (OracleImplConnection) connection.implConnection, preserveFlag);
		if (xml == null)
			throw ef.createException(10450);
		return xml.toStringValue(form, ef); // Recursion on the constituent of the Xmltype.
	}

	/**
	 * This method returns this value as an Object, or throws an error.
	 */
	@Override
	public Object toObject(int startingTicks,
			int nFraction,
			int systemTicks, BaseConnection freshConn, BaseExceptions ef) throws SQLException
	{
		if (isNull)
			return null;
		// With no description, the value is returned as a CLOB.
		if (typeDescription == null)
			return toClob(freshConn, ef);

		Net8StreamInput stream = new Net8StreamInput(image.getInputStream());

		if (typeDescription.isStruct)
		{
			BaseData struct = createStruct((OracleTypeStruct) typeDescription, stream, true, ef, (OracleImplConnection) connection.implConnection, preserveFlag);
			if (struct == null)
				throw ef.createException(10450);
			// Type 23 results are wrapped for the fresh connection, and all others go through
			// toClob.
			if (struct.getType() == 23)
				return new BaseDataWrapper(freshConn, ((BaseWrappedData) struct));
			else
				return struct.toClob(freshConn, ef); // Recursion on the constituent of the structured value.
		}
		OracleBaseDataArray array = createArray((OracleTypeArray) typeDescription, stream, ef, (OracleImplConnection) connection.implConnection, preserveFlag);
		return new BaseArray(freshConn, array);
	}

	/**
	 * This method returns this value as bytes, or throws an error.
	 */
	@Override
	public byte[] getBytes(int max, ByteConverter clr, BaseExceptions ef) throws SQLException
	{
		// Bytes are never available. A null value yields null only when conversionMode is 0;
		// otherwise a conversion error is thrown.
		if (isNull)
		{
			if ((connection != null) && (connection.conversionMode == 0))
				return null; // getXXX can deal with null value
		}
		throw conversionError(ef);
	}

	@Override
	public InputStream getBinaryStream(int upToMaybe, BaseConnection conn, BaseExceptions ef, boolean shouldDeserialize) throws SQLException
	{
		// getBytes either returns null or throws, so this returns null or passes the error on.
		byte[] buffer = getBytes(-1, null, ef);
		if (buffer == null)
			return null;
		return new ByteArrayInputStream(buffer, 0, buffer.length);
	}
}
