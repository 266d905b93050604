/*
 * Serializes driver values into a BinaryBuffer for collection and object binds. writeObject is the
 * top-level entry and dispatches to writeArray or writeStruct, which call writeValue for each
 * element or attribute. writeValue in turn calls back into writeArray and writeStruct for nested
 * collections and objects. Every writer takes a start offset and returns the number of bytes it
 * wrote, and callers add that to their own offset, so each size must be exact. Lengths that are
 * not known in advance are reserved as the four zero bytes of zeroLength and filled in afterwards
 * by patchLength.
 */
package macromedia.jdbc.oracle;

import java.sql.SQLException;

import macromedia.jdbc.oracle.base.BaseData;
import macromedia.jdbc.oracle.base.BaseTimestamp;
import macromedia.jdbc.oracle.util.BinaryBuffer;
import macromedia.jdbc.oracle.util.UtilException;

public class OracleTypeSupport {
    private static String footprint = "$Revision$";

    // Write a length to a protocol buffer
    public static int writeLength(BinaryBuffer buffer,
                                  int start,
                                  int length) throws UtilException {
        // Lengths up to 250 fit in one byte; larger ones write 0xfe and then the 32-bit value,
        // high byte first. For example, 200 writes c8 and returns 1, while 300 writes fe 00 00 01
        // 2c and returns 5.
        if (length <= 250) {
            buffer.writeByte(start, (byte) length);
            return 1;
        }
        else {
            buffer.writeByte(start, (byte) 0xfe);
            buffer.writeByte(start + 1, (byte) (length >> 24));
            buffer.writeByte(start + 2, (byte) (length >> 16));
            buffer.writeByte(start + 3, (byte) (length >> 8));
            buffer.writeByte(start + 4, (byte) (length));

            return 5;
        }
    }

    /**
     * Placeholder written where a four-byte length will be patched once the size of the following
     * content is known; it is only read here.
     */
    static final byte zeroLength[] = {0, 0, 0, 0};

    // Write a value to a protocol buffer
    public static int writeValue(OracleTypeDescription oType,
                                 BaseData value,
                                 BinaryBuffer buffer,
                                 int start,
                                 OracleImplStatement imp,
                                 boolean bExtended) throws SQLException, UtilException {
        int sz = 0;
        byte[] buf = null;

        // Collections are always framed as 0xfe plus a four-byte length, whatever bExtended is.
        // The patched value sizeArray excludes those five bytes, while the return value includes
        // them.
        if (oType.isArray) {
            buffer.writeByte(start, (byte) 0xfe);
            buffer.writeBytes(start + 1, zeroLength);
            int sizeArray = writeArray((OracleBaseDataArray) value, buffer, start + 5, imp);
            patchLength(buffer, start + 1, sizeArray);
            return sizeArray + 5;
        } else if (oType.isStruct) {
            // With bExtended the struct gets the same five-byte frame. start is advanced past it,
            // so start - 4 afterwards points at the placeholder just after the 0xfe byte.
            if (bExtended) {
                buffer.writeByte(start, (byte) 0xfe);
                buffer.writeBytes(start + 1, zeroLength);
                start += 5;
            }
            int sizeStruct = writeStruct((OracleBaseDataStruct) value, buffer, start, imp, bExtended);
            if (bExtended) {
                patchLength(buffer, start - 4, sizeStruct);
                return sizeStruct + 5;
            }
            return sizeStruct;
        }

        // Any description that is neither array nor struct is cast to OracleTypeElement, and
        // dataType selects the encoding. Cases that return write straight into buffer; cases that
        // break fill buf from index 1 and leave the payload size in sz for the shared tail.
        OracleTypeElement elt= (OracleTypeElement) oType;
        switch (elt.dataType) {
            // Text is converted with the element's own form and converter, then written with a
            // length prefix; case 96 below uses the identical encoding.
            case 1:
            {
                String strVal= value.toStringValue(elt.form, imp.exceptions) ;
                byte[] b= elt.converter.toBytes(strVal);
                int lenSize= writeLength(buffer,start,b.length);
                buffer.writeBytes(start+lenSize,b,0,b.length);
                return b.length+lenSize;
            }

            case 6:
            {
                // The 22-byte scratch array bounds the encoded number. writeNumber returns how
                // many of those bytes it used, and only those are copied after the prefix.
                byte[] number = new byte[22];
                int len = OracleVNU.writeNumber(number, 0, value.toBigDecimal(imp.exceptions), imp.implConn, imp.exceptions);
                int lenSize= writeLength(buffer,start,len);
                buffer.writeBytes(start+lenSize,number,0,len);
                return len+lenSize;
            }

            case 12:
            case 180:
                {
                // buf[0] is reserved for the size byte written in the shared tail, so the date
                // starts at index 1.
                buf = new byte[12];
                BaseTimestamp timestamp = value.toTimestamp(java.sql.Types.TIMESTAMP, imp.exceptions);
                sz = OracleUtility.writeDate(timestamp, buf, 1);
                int nanoseconds;
                // Nanosecond bytes are added only when they are nonzero and elt.precision is positive.
                // Otherwise sz covers the date bytes alone.
                if ((nanoseconds = timestamp.getNanos()) > 0 && elt.precision> 0)
                    sz += OracleUtility.writeNanos(nanoseconds, buf, sz + 1);
                }
                break;

            case 23:
            {
                // Binary values are copied unchanged with a length prefix and no character
                // conversion.
                byte[] b= value.getBytes(-1, null, imp.exceptions);
                int lenSize= writeLength(buffer,start,b.length);
                buffer.writeBytes(start+lenSize,b,0,b.length);
                return b.length+lenSize;
            }

            case 100:
                // A float uses a 5-byte buffer: the size byte plus the value written from index 1.
                // The double case below uses 9 bytes the same way.
                buf = new byte[5];
                sz = OracleUtility.writeFloat(value.toFloat(imp.exceptions), buf, 1);
                break;

            case 101:
                buf = new byte[9];
                sz = OracleUtility.writeDouble(value.toDouble(imp.exceptions), buf, 1);
                break;

            case 231:
                buf = new byte[14];
                // The timestamp is shifted into the database time zone before encoding, and
                // nanoseconds are appended even when zero, unlike the 12/180 case.
                BaseTimestamp timestamp = value.toTimestamp(java.sql.Types.TIMESTAMP, imp.exceptions);
                BaseTimestamp databaseTimestamp = imp.implConn.toDatabaseTimeZone(timestamp);
                sz = OracleUtility.writeDate(databaseTimestamp, buf, 1);
                sz += OracleUtility.writeNanos(databaseTimestamp.getNanos(), buf, sz + 1);
                break;

            case 181:
                buf = new byte[14];
                OracleImplConnection oic = imp.implConn;
                // Values whose type is TIMESTAMP are converted with toUtc and take the session's
                // offset as their zone bytes. Any other value goes through its string form and
                // carries the zone parsed from it.
                if (value.getType() == java.sql.Types.TIMESTAMP) {
                    BaseTimestamp utcTimestamp = oic.toUtc(value.toTimestamp(java.sql.Types.TIMESTAMP, imp.exceptions));
                    sz = OracleUtility.writeDate(utcTimestamp, buf, 1);
                    int nanoseconds1;
                    if ((nanoseconds1 = utcTimestamp.getNanos()) > 0 && elt.precision> 0 || elt.dataType== 181)
                        sz += OracleUtility.writeNanos(nanoseconds1, buf, sz + 1);
                    if (elt.dataType== 181) {
                        // The zone bytes go at fixed indices 12 and 13, with the session offset
                        // subtracted from 20 and 60. For example, a session 5 hours and 30 minutes
                        // behind UTC writes 15 and 30.
                        buf[12] = (byte) (20 - oic.sessionHoursBehindUtc());
                        buf[13] = (byte) (60 - oic.sessionMinutesBehindUtc());
                        sz += 2;
                    }
                } else {
                    // The string is parsed so that the zone written comes from the value itself
                    // rather than from the session.
                    String strValue = value.toStringValue(-1, imp.exceptions);
                    int[] ints = new int[2];
                    BaseTimestamp utcTimestamp = oic.parseTimestampWithZone(strValue, ints);
                    sz = OracleUtility.writeDate(utcTimestamp, buf, 1);
                    sz += OracleUtility.writeNanos(utcTimestamp.getNanos(), buf, sz + 1);
                    // The zone hours and minutes parsed into ints follow the nanoseconds with offsets 20
                    // and 60, matching the timestamp branch. Each byte advances sz.
                    buf[sz + 1] = (byte)(ints[0] + 20);
                    sz++;
                    buf[sz + 1] = (byte)(ints[1] + 60);
                    sz++;
                }
                break;

            case 109:
            {
                String strVal= value.toStringValue(elt.form, imp.exceptions);
                byte[] b= elt.converter.toBytes(strVal);

                // Fixed header 01 00 00 00 04, then the encoded string with no length prefix.
                // writeStruct writes the text of a struct without attributes the same way.
                buffer.writeByte(start++,(byte)0x01);
                buffer.writeByte(start++,(byte)0x00);
                buffer.writeByte(start++,(byte)0x00);
                buffer.writeByte(start++,(byte)0x00);
                buffer.writeByte(start++,(byte)0x04);
                buffer.writeBytes(start,b,0,b.length);
                return b.length+5;
            }
            case 113:
            {
                byte[] b= value.getBytes(elt.form, null, imp.exceptions);
                // The bytes are wrapped in a new OracleImplBlob, and only its locator is written
                // with a length prefix, not the bytes themselves.
                byte[] locator= new OracleImplBlob(imp,null,b).locator;
                int lenSize= writeLength(buffer,start,locator.length);
                buffer.writeBytes(start+lenSize,locator,0,locator.length);
                return locator.length+lenSize;
            }
            case 112:
            {
                // elt.national picks the NCHAR or the database charset and is also passed on to OracleImplClob.
                short charset = elt.national ? imp.implConn.nationalCharset : imp.implConn.databaseCharset;
                String strVal= value.toStringValue(elt.form, imp.exceptions);
                byte[] locator = new OracleImplClob(imp, null, charset, elt.national, strVal, null).locator;
                // sz is still 0 in this case, so the prefix lands at start as in the other locator
                // case, and the locator follows at start + lenSize.
                int lenSize= writeLength(buffer,start+sz,locator.length);
                buffer.writeBytes(start+lenSize,locator,0,locator.length);
                return locator.length+lenSize;
            }
            case 96:
            {
                String strVal= value.toStringValue(elt.form, imp.exceptions) ;
                byte[] b= elt.converter.toBytes(strVal);
                int lenSize= writeLength(buffer,start,b.length);
                buffer.writeBytes(start+lenSize,b,0,b.length);
                return b.length+lenSize;
            }

            default:
                // Unknown type codes are printed to standard output, and then the call fails with
                // UNSUPPORTED_TYPE.
                System.out.println("Unhandled type:"+elt.dataType) ;
                throw imp.exceptions.createException(OracleImplConnection.UNSUPPORTED_TYPE);
        }

        // Shared tail for the scratch-buffer cases: buf[0] holds the payload size, and ++sz makes
        // the count include that byte. For example, a 4-byte payload writes 5 bytes beginning with
        // 04 and returns 5.
        buf[0] = (byte)sz;
        buffer.writeBytes(start, buf, 0, ++sz);
        return sz;
    }

    /**
     * Writes a collection as the header 88 01 fe, a four-byte length placeholder, the bytes 01 01
     * 00, the element count, then each element. Elements go through writeValue with bExtended
     * true, so struct elements get their own 0xfe frame. Returns the total number of bytes counted
     * from startSave.
     */
    public static int writeArray(OracleBaseDataArray array,
                          BinaryBuffer buffer,
                          int start,
                          OracleImplStatement imp) throws SQLException, UtilException {
        int startSave = start;
        buffer.writeByte(start, (byte) 0x88); start++;
        buffer.writeByte(start, (byte) 1); start++;
        buffer.writeByte(start, (byte) 0xfe); start++;    // Long length follows

        int lenLoc = start;
        buffer.writeBytes(start, zeroLength); start += 4; // Patch location to be filled in later

        buffer.writeByte(start, (byte) 1); start++;
        buffer.writeByte(start, (byte) 1); start++;
        buffer.writeByte(start, (byte) 0); start++;

        // Write element count
        start += writeLength(buffer, start, array.elements.length);
        // Elements are written in order, and each writer's return value advances start, so every
        // later offset depends on exact sizes. The count above uses writeLength, so more than 250
        // elements take five bytes.
        for (int i = 0; i < array.elements.length; i++) {
            BaseData element = array.elements[i];
            // Elements that are null or whose isNull() is true become the single byte 0xff.
            if ( element == null || element.isNull() ) {
                buffer.writeByte(start,(byte)0xff);
                start++;
            } else {
                int len = writeValue(array.typeDescription.elementType,
                        element,
                        buffer,
                        start,
                        imp,
                        true);
                start += len;
            }
        }

        // The patched length covers the whole collection, including the 88 01 fe header and the
        // placeholder itself; writeValue's outer frame stores the same count.
        int finalLength = start - startSave;
        patchLength(buffer,lenLoc,finalLength);
        return finalLength;
    }

    /**
     * Overwrites four bytes at lenLoc through writeInt, so lenLoc must point at bytes reserved
     * with zeroLength, or following data is overwritten.
     */
    public static void patchLength(BinaryBuffer buffer, int lenLoc, int length) throws UtilException {
        buffer.writeInt(lenLoc,length);
    }

    public static int writeStruct(OracleBaseDataStruct struct,
                           BinaryBuffer buffer,
                           int start,
                           OracleImplStatement imp,
                           boolean bWriteMagic) throws SQLException, UtilException {
        int startSave = start;
        // The attribute count comes from the type description, not from the length of
        // struct.attributes.
        int attributeCount = struct.typeDescription.attributeTypes.size();
        int patchLocation = 0; // Patch location when writing a length for the object
        if (bWriteMagic || attributeCount == 0) {   // Enclose object in magic fe length
            // With no declared attributes, the object is written as the text of attributes[0], so
            // attributes must hold at least one element. This path returns early and writes its 85
            // 01 header whether or not bWriteMagic is set.
            if (attributeCount == 0) {
                buffer.writeByte(start++, (byte) 0x85);
                buffer.writeByte(start++, (byte)1);

                // Encode the text of the first value
                BaseData attribute = struct.attributes[0];
                byte[] text = null;

                if (attribute == null || attribute.isNull()) {
                    buffer.writeByte(start++,(byte)9);
                } else {
                    String strVal = attribute.toStringValue(-1, imp.exceptions);
                    // Uses the connection's converter, because there is no attribute type
                    // description to supply one here.
                    text = imp.implConn.converter.toBytes(strVal);
                    // The length byte is text length plus 8; longer texts use 0xfe and text length
                    // plus 12. For example, a 10-byte text writes 18 and a 300-byte text writes
                    // 312.
                    if (text.length < 238) {
                        buffer.writeByte(start++, (byte) (text.length + 8));
                    } else {
                        buffer.writeByte(start++, (byte) 0xfe);
                        buffer.writeInt(start, text.length + 12);
                        start += 4;
                    }
                }
                // A null first value writes 9 then 0xff, with no text bytes.
                if (text == null) {
                    buffer.writeByte(start++, (byte) 0xff);
                } else {
                    buffer.writeByte(start++, (byte) 0x01);
                    buffer.writeByte(start++, (byte) 0x00);
                    buffer.writeByte(start++, (byte) 0x00);
                    buffer.writeByte(start++, (byte) 0x00);
                    buffer.writeByte(start++, (byte) 0x04);
                    buffer.writeBytes(start, text, 0, text.length);
                    start += text.length;
                }
                return start - startSave;
            } else {
                // Header 84 01 fe, followed by a placeholder that is patched after all attributes
                // are written.
                buffer.writeByte(start++, (byte) 0x84);
                buffer.writeByte(start++, (byte) 1);
                buffer.writeByte(start++, (byte) 0xfe);
                patchLocation = start;
                buffer.writeBytes(start, zeroLength);
                start += 4;
            }
        }

        // Each attribute uses the type at the same index, so attributes must not be longer than
        // attributeTypes.
        for (int i = 0; i < struct.attributes.length; i++) {
            OracleTypeDescription oType = struct.typeDescription.attributeTypes.get(i);
            BaseData attribute = struct.attributes[i];
            // A null attribute takes one byte: 0xfd when its declared type is a struct, and 0xff
            // otherwise.
            if (attribute == null || attribute.isNull()) {
                if (oType.isStruct) {
                    buffer.writeByte(start, (byte) 0xfd);    // Marker for a null object
                    start++;
                } else {
                    buffer.writeByte(start, (byte) 0xff);
                    start++;
                }
            } else {
                // Attributes are written with bExtended false. Nested structs that have attributes
                // therefore appear inline with no 84 header or length, while collections still get
                // their 0xfe frame from writeValue.
                int len = writeValue(oType,
                        attribute,
                        buffer,
                        start,
                        imp,
                        false);
                start += len;
            }
        }
        // Measured from startSave, so the patched length includes the header and the placeholder.
        // Without bWriteMagic, patchLocation stays 0 and no patch is made.
        int finalLength = start - startSave;
        // Patch in object length
        if (bWriteMagic) {
            patchLength(buffer, patchLocation, finalLength);
        }
        return finalLength;
    }

    /**
     * Top-level entry that writes from offset 0 of buffer. A null value writes nothing and returns
     * 0, and a value that is neither a collection nor a struct raises SQLException.
     */
    public static int writeObject(BaseData value,
                           BinaryBuffer buffer,
                           OracleImplStatement imp) throws UtilException, SQLException {
        int sz = 0;
        if ( value == null ) {
            sz = 0;
        } else if (value instanceof OracleBaseDataArray) {
            // Top-level collections are written without the extra 0xfe frame that writeValue adds
            // around nested ones.
            sz = writeArray((OracleBaseDataArray) value, buffer, 0, imp);
        } else if (value instanceof OracleBaseDataStruct) {
            OracleBaseDataStruct struct = (OracleBaseDataStruct) value;
            // Only a struct whose type name is exactly "XMLTYPE" is written without the 84 header
            // and length; every other struct gets them.
            sz = writeStruct(struct, buffer, 0, imp , !struct.typeDescription.typeName.equals("XMLTYPE") );
        } else {
            throw new SQLException("Invalid object");
        }
        return sz;
    }
}
