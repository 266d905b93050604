package macromedia.jdbc.oracle.net8;

import macromedia.jdbc.oracle.util.UtilException;

/**
 * Scans the column headers of a fetched row without reading the values.
 */
public interface Net8HeaderReader
{
	void skipHeaderBytes(int n) throws UtilException;

	/**
	 * The count of extra header bytes before a null indicator.
	 */
	int headerOffset();

	long readHeaderIndicator() throws UtilException;

	/**
	 * Skips one length-prefixed run.
	 */
	void skipTerminator() throws UtilException;
}
