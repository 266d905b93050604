package macromedia.jdbc.oracle.net8;

import macromedia.jdbc.oracle.util.BinaryBuffer;
import macromedia.jdbc.oracle.util.UtilException;

/**
 * Reads the column values of a fetched row.
 */
public interface Net8FetchReader
{
	void skipBytes(int n) throws UtilException;

	/**
	 * The count of extra header bytes before a null indicator.
	 */
	int headerPadding();

	long readNullIndicator() throws UtilException;

	/**
	 * Consumes the two bytes that end a column header.
	 */
	void endHeader() throws UtilException;

	/**
	 * Reads one length-prefixed run into the buffer from pos on.
	 */
	void readImage(long pos, BinaryBuffer image) throws UtilException;

	/**
	 * Reads one length-prefixed run, at most max bytes of it kept; returns their count, -1 for null.
	 */
	int readData(byte[] buf, int off, int max) throws UtilException;

	/**
	 * Reads one length-prefixed run into holder[0], replaced by a larger array when too small;
	 * returns the length, -1 for null.
	 */
	int readChunkedData(byte[][] holder) throws UtilException;

	void readTerminator() throws UtilException;
}
