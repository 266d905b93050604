package macromedia.jdbc.broker.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One broker protocol message: a header of int protocol version, int message type and int body
 * length, then the body. Numbers are big-endian; a string is an int byte count (-1 for null)
 * followed by its UTF-8 bytes.
 */
public class MessageBuffer {
    private int protocolVersion;
    private int messageType;
    private DataInputStream body = new DataInputStream(new ByteArrayInputStream(new byte[0]));
    private final ByteArrayOutputStream outBytes = new ByteArrayOutputStream();

    /** Reads exactly one whole message; end of stream throws an EOFException. */
    public void readFrom(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        protocolVersion = din.readInt();
        messageType = din.readInt();
        byte[] bytes = new byte[din.readInt()];
        din.readFully(bytes);
        body = new DataInputStream(new ByteArrayInputStream(bytes));
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getMessageType() {
        return messageType;
    }

    public String readString() throws IOException {
        int length = body.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        body.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public int readInt() throws IOException {
        return body.readInt();
    }

    public long readLong() throws IOException {
        return body.readLong();
    }

    /** Begins a new outgoing message. */
    public void writeHeader(int version, int type) {
        protocolVersion = version;
        messageType = type;
        outBytes.reset();
    }

    public void writeString(String s) {
        if (s == null) {
            writeInt(-1);
        } else {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeInt(bytes.length);
            outBytes.write(bytes, 0, bytes.length);
        }
    }

    public void writeInt(int i) {
        writeLong(i, 4);
    }

    public void writeLong(long l) {
        writeLong(l, 8);
    }

    private void writeLong(long value, int bytes) {
        for (int shift = 8 * (bytes - 1); shift >= 0; shift -= 8) {
            outBytes.write((int) (value >>> shift));
        }
    }

    public void writeTo(OutputStream stream) throws IOException {
        DataOutputStream dout = new DataOutputStream(stream);
        dout.writeInt(protocolVersion);
        dout.writeInt(messageType);
        dout.writeInt(outBytes.size());
        outBytes.writeTo(dout);
        dout.flush();
    }
}
