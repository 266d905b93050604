package macromedia.jdbc.oracle;

import java.sql.SQLException;

import macromedia.jdbc.oracle.base.at;
import macromedia.jdbc.oracle.base.gy;
import macromedia.jdbc.oracle.util.aj;
import macromedia.jdbc.oracle.util.be;

public class OracleTypeSupport {
    private static String footprint = "$Revision$";

    // Write a length to a protocol buffer
    public static int writeLength(be buffer,
                                  int start,
                                  int length) throws aj {
        // Up to 250 fits in one byte; larger lengths write 0xfe then four big-endian bytes, e.g.
        // 300 gives fe 00 00 01 2c. Returns the bytes used, 1 or 5.
        if (length <= 250) {
            buffer.a(start, (byte) length);
            return 1;
        }
        else {
            buffer.a(start, (byte) 0xfe);
            buffer.a(start + 1, (byte) (length >> 24));
            buffer.a(start + 2, (byte) (length >> 16));
            buffer.a(start + 3, (byte) (length >> 8));
            buffer.a(start + 4, (byte) (length));

            return 5;
        }
    }

    /**
     * Four-byte placeholder that patchLength overwrites once the body size is known.
     */
    static final byte zeroLength[] = {0, 0, 0, 0};

    // Write a value to a protocol buffer
    public static int writeValue(OracleTypeDescription oType,
                                 at value,
                                 be buffer,
                                 int start,
                                 OracleImplStatement imp,
                                 boolean bExtended) throws SQLException, aj {
        // Writes one value at start and returns its byte count. Arrays always get 0xfe plus a
        // patched four-byte length. Structs get it only when bExtended is set.
        int sz = 0;
        byte[] buf = null;

        if (oType.pX) {
            buffer.a(start, (byte) 0xfe);
            buffer.a(start + 1, zeroLength);
            int sizeArray = writeArray((OracleBaseDataArray) value, buffer, start + 5, imp);
            // The patched length counts only the array body, not this five-byte prefix.
            patchLength(buffer, start + 1, sizeArray);
            return sizeArray + 5;
        } else if (oType.pY) {
            if (bExtended) {
                buffer.a(start, (byte) 0xfe);
                buffer.a(start + 1, zeroLength);
                start += 5;
            }
            int sizeStruct = writeStruct((OracleBaseDataStruct) value, buffer, start, imp, bExtended);
            if (bExtended) {
                // start was moved past the five-byte prefix, so start - 4 is the slot just after
                // 0xfe.
                patchLength(buffer, start - 4, sizeStruct);
                return sizeStruct + 5;
            }
            return sizeStruct;
        }

        // Most cases return directly. Those that break fill buf from index 1 and share the tail
        // that writes sz into buf[0].
        OracleTypeElement elt= (OracleTypeElement) oType;
        switch (elt.qi) {
            case 1:
            {
                String strVal= value.b(elt.eh, imp.gV.exceptions) ;
                byte[] b= elt.nk.dk(strVal);
                int lenSize= writeLength(buffer,start,b.length);
                buffer.c(start+lenSize,b,0,b.length);
                return b.length+lenSize;
            }

            case 6:
            {
                byte[] aDate = new byte[22];
                int len = OracleVNU.a(aDate, 0, value.a(imp.gV.exceptions), imp.implConn, imp.gV.exceptions);
                int lenSize= writeLength(buffer,start,len);
                buffer.c(start+lenSize,aDate,0,len);
                return len+lenSize;
            }

            case 12:
            case 180:
                {
                buf = new byte[12];
                gy theroti  = value.e(java.sql.Types.TIMESTAMP, imp.gV.exceptions);
                sz = OracleUtility.a(theroti, buf, 1);
                int nanoseconds;
                // Nanosecond bytes are added only when they are nonzero and elt.qg is positive.
                // Otherwise sz covers the date bytes alone.
                if ((nanoseconds = theroti.oL()) > 0 && elt.qg> 0)
                    sz += OracleUtility.a(nanoseconds, buf, sz + 1);
                }
                break;

            case 23:
            {
                byte[] b= value.g(-1, imp.gV.exceptions);
                int lenSize= writeLength(buffer,start,b.length);
                buffer.c(start+lenSize,b,0,b.length);
                return b.length+lenSize;
            }

            case 100:
                buf = new byte[5];
                sz = OracleUtility.a(value.g(imp.gV.exceptions), buf, 1);
                break;

            case 101:
                buf = new byte[9];
                sz = OracleUtility.a(value.h(imp.gV.exceptions), buf, 1);
                break;

            case 231:
                buf = new byte[14];
                gy gytzref = value.e(java.sql.Types.TIMESTAMP, imp.gV.exceptions);
                gy gytzjut = ((OracleImplConnection)imp.tg).a(gytzref);
                sz = OracleUtility.a(gytzjut, buf, 1);
                sz += OracleUtility.a(gytzjut.oL(), buf, sz + 1);
                break;

            case 181:
                buf = new byte[14];
                OracleImplConnection oic = (OracleImplConnection) imp.tg;
                if (value.getType() == java.sql.Types.TIMESTAMP) {
                    gy gytz = oic.b(value.e(java.sql.Types.TIMESTAMP, imp.gV.exceptions));
                    sz = OracleUtility.a(gytz, buf, 1);
                    int nanoseconds1;
                    // && binds tighter than ||, so for type 181 the nanosecond bytes are written
                    // even when zero.
                    if ((nanoseconds1 = gytz.oL()) > 0 && elt.qg> 0 || elt.qi== 181)
                        sz += OracleUtility.a(nanoseconds1, buf, sz + 1);
                    if (elt.qi== 181) {
                        buf[12] = (byte) (20 - oic.aZ());
                        buf[13] = (byte) (60 - oic.ba());
                        sz += 2;
                    }
                } else {
                    String strValue = value.b(-1, imp.gV.exceptions);
                    int[] ints = new int[2];
                    gy gytz = oic.a(strValue, ints);
                    sz = OracleUtility.a(gytz, buf, 1);
                    sz += OracleUtility.a(gytz.oL(), buf, sz + 1);
                    // The two values oic.a stores in ints follow the nanoseconds with offsets 20
                    // and 60, matching the timestamp branch. Each byte advances sz.
                    buf[sz + 1] = (byte)(ints[0] + 20);
                    sz++;
                    buf[sz + 1] = (byte)(ints[1] + 60);
                    sz++;
                }
                break;

            case 109:
            {
                String strVal= value.b(elt.eh, imp.gV.exceptions);
                byte[] b= elt.nk.dk(strVal);

                // Fixed header 01 00 00 00 04, then the encoded string with no length prefix.
                // writeStruct writes type names the same way.
                buffer.a(start++,(byte)0x01);
                buffer.a(start++,(byte)0x00);
                buffer.a(start++,(byte)0x00);
                buffer.a(start++,(byte)0x00);
                buffer.a(start++,(byte)0x04);
                buffer.c(start,b,0,b.length);
                return b.length+5;
            }
            case 113:
            {
                byte[] b= value.g(elt.eh, imp.gV.exceptions);
                // What is written is the byte form produced by the new OracleImplBlob, not the raw
                // value bytes.
                byte[] bV= new OracleImplBlob(imp,null,b).fg.cJ();
                int lenSize= writeLength(buffer,start,bV.length);
                buffer.c(start+lenSize,bV,0,bV.length);
                return bV.length+lenSize;
            }
            case 112:
            {
                // elt.qh picks gY or gW as the charset and is also passed on to OracleImplClob.
                short charset = elt.qh ? imp.implConn.gY : imp.implConn.gW;
                String strVal= value.b(elt.eh, imp.gV.exceptions);
                byte[] bV = new OracleImplClob(imp, null, charset, elt.qh, strVal, null).fp.cJ();
                int lenSize= writeLength(buffer,start+sz,bV.length);
                buffer.c(start+lenSize,bV,0,bV.length);
                return bV.length+lenSize;
            }
            case 96:
            {
                String strVal= value.b(elt.eh, imp.gV.exceptions) ;
                byte[] b= elt.nk.dk(strVal);
                int lenSize= writeLength(buffer,start,b.length);
                buffer.c(start+lenSize,b,0,b.length);
                return b.length+lenSize;
            }

            default:
                System.out.println("Unhandled type:"+elt.qi) ;
        }

        // buf[0] holds the count of value bytes, and ++sz adds that count byte itself. For
        // example, sz 4 writes 5 bytes.
        buf[0] = (byte)sz;
        buffer.c(start, buf, 0, ++sz);
        return sz;
    }

    public static int writeArray(OracleBaseDataArray array,
                          be buffer,
                          int start,
                          OracleImplStatement imp) throws SQLException, aj {
        // Header, patched four-byte length, element count, then each element. The patched length
        // spans from startSave, header included.
        int startSave = start;
        buffer.a(start, (byte) 0x88); start++;
        buffer.a(start, (byte) 1); start++;
        buffer.a(start, (byte) 0xfe); start++;    // Long length follows

        int lenLoc = start;
        buffer.a(start, zeroLength); start += 4; // Patch location to be filled in later

        buffer.a(start, (byte) 1); start++;
        buffer.a(start, (byte) 1); start++;
        buffer.a(start, (byte) 0); start++;

        // Write element count
        start += writeLength(buffer, start, array.cg.length);
        for (int i = 0; i < array.cg.length; i++) {
            at atObj = array.cg[i];
            // Elements that are null or whose Z() is true become the single byte 0xff.
            if ( atObj == null || atObj.Z() ) {
                buffer.a(start,(byte)0xff);
                start++;
            } else {
                // bExtended is true here, so struct elements carry their own 0xfe length prefix.
                int len = writeValue(array.ch.pV,
                        atObj,
                        buffer,
                        start,
                        imp,
                        true);
                start += len;
            }
        }

        int finalLength = start - startSave;
        patchLength(buffer,lenLoc,finalLength);
        return finalLength;
    }

    public static void patchLength(be buffer, int lenLoc, int length) throws aj {
        buffer.f(lenLoc,length);
    }

    public static int writeStruct(OracleBaseDataStruct struct,
                           be buffer,
                           int start,
                           OracleImplStatement imp,
                           boolean bWriteMagic) throws SQLException, aj {
        // With bWriteMagic, attributes are enclosed in a header with a patched length; without it,
        // attributes are written back to back. A type with no attributes always takes the short
        // form below.
        int startSave = start;
        int attributeCount = struct.cj.attributeTypes.size();
        int patchLocation = 0; // Patch location when writing a length for the object
        if (bWriteMagic || attributeCount == 0) {   // Enclose object in magic fe length
            if (attributeCount == 0) {
                buffer.a(start++, (byte) 0x85);
                buffer.a(start++, (byte)1);

                // Encode the text of the first value
                at atObj = struct.cg[0];
                byte[] typeName = null;

                if (atObj == null || atObj.Z()) {
                    buffer.a(start++,(byte)9);
                } else {
                    String strVal = atObj.b(-1, imp.gV.exceptions);
                    typeName = imp.gV.pX().cM().dk(strVal);
                    // The length byte is name length plus 8; longer names use 0xfe and name length
                    // plus 12. For example, a 10-byte name writes 18 and a 300-byte name writes
                    // 312.
                    if (typeName.length < 238) {
                        buffer.a(start++, (byte) (typeName.length + 8));
                    } else {
                        buffer.a(start++, (byte) 0xfe);
                        buffer.f(start, typeName.length + 12);
                        start += 4;
                    }
                }
                // A null first value writes 9 then 0xff, with no name bytes.
                if (typeName == null) {
                    buffer.a(start++, (byte) 0xff);
                } else {
                    buffer.a(start++, (byte) 0x01);
                    buffer.a(start++, (byte) 0x00);
                    buffer.a(start++, (byte) 0x00);
                    buffer.a(start++, (byte) 0x00);
                    buffer.a(start++, (byte) 0x04);
                    buffer.c(start, typeName, 0, typeName.length);
                    start += typeName.length;
                }
                return start - startSave;
            } else {
                buffer.a(start++, (byte) 0x84);
                buffer.a(start++, (byte) 1);
                buffer.a(start++, (byte) 0xfe);
                patchLocation = start;
                buffer.a(start, zeroLength);
                start += 4;
            }
        }

        // Each cg entry uses the attribute type at the same index, so cg must not be longer than
        // attributeTypes.
        for (int i = 0; i < struct.cg.length; i++) {
            OracleTypeDescription oType = (OracleTypeDescription) struct.cj.attributeTypes.get(i);
            at atObj = struct.cg[i];
            if (atObj == null || atObj.Z()) {
                // A null struct-typed attribute is marked 0xfd, and any other null 0xff.
                if (oType.pY) {
                    buffer.a(start, (byte) 0xfd);    // Marker for a null object
                    start++;
                } else {
                    buffer.a(start, (byte) 0xff);
                    start++;
                }
            } else {
                // bExtended is false, so nested structs are written inline without their own
                // length prefix, while arrays still get one.
                int len = writeValue(oType,
                        atObj,
                        buffer,
                        start,
                        imp,
                        false);
                start += len;
            }
        }
        int finalLength = start - startSave;
        // Patch in object length
        if (bWriteMagic) {
            // The length covers the whole struct from startSave, including the 0x84 header.
            patchLength(buffer, patchLocation, finalLength);
        }
        return finalLength;
    }

    public static int writeObject(at atObj,
                           be buffer,
                           OracleImplStatement imp) throws aj, SQLException {
        // Writes a top-level object at offset 0 and returns its size. Null writes nothing and
        // returns 0.
        int sz = 0;
        if ( atObj == null ) {
            sz = 0;
        } else if (atObj instanceof OracleBaseDataArray) {
            sz = writeArray((OracleBaseDataArray) atObj, buffer, 0, imp);
        } else if (atObj instanceof OracleBaseDataStruct) {
            OracleBaseDataStruct struct = (OracleBaseDataStruct) atObj;
            // Only XMLTYPE structs skip the enclosing length header.
            sz = writeStruct(struct, buffer, 0, imp , !struct.cj.qd.equals("XMLTYPE") );
        } else {
            throw new SQLException("Invalid object");
        }
        return sz;
    }
}
