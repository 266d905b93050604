package macromedia.jdbc.oracle.net8;

import macromedia.jdbc.oracle.util.UtilException;

/**
 * Reads the items of a Net8 image.
 */
public interface Net8Input
{
	/**
	 * Reads a length: one byte 0..250, or 0xfe then four big-endian bytes; 0xff gives -1.
	 */
	int readNumber() throws UtilException;

	/**
	 * Reads four bytes, big-endian.
	 */
	int readInt() throws UtilException;

	byte readByte() throws UtilException;

	void skip(int n) throws UtilException;

	/**
	 * Reads exactly len bytes.
	 */
	void read(byte[] buf, int off, int len) throws UtilException;

	/**
	 * Reads a count byte, then that many bytes as a big-endian number.
	 */
	long readSize() throws UtilException;

	/**
	 * True, without consuming it, when the next byte is the null-object marker 0xfd.
	 */
	boolean peekFlag() throws UtilException;
}
