package macromedia.jdbc.oracle;

import java.sql.SQLException;

import macromedia.jdbc.oracle.net8.Net8FetchReader;
import macromedia.jdbc.oracle.net8.Net8HeaderReader;
import macromedia.jdbc.oracle.net8.Net8Input;
import macromedia.jdbc.oracle.util.UtilException;

/**
 * A value read from the Net8 data of a fetch.
 */
public interface OracleData
{
	/**
	 * Sets the accessor that finishes each read and header parse.
	 */
	void setAccessor(OracleAccessor accessor);

	/**
	 * Reads the value of a column of a fetched row.
	 */
	void readContents(Net8FetchReader stream) throws UtilException, SQLException;

	/**
	 * Reads the value when fetched from a compound value.
	 */
	void readFields(Net8FetchReader stream) throws UtilException, SQLException;

	/**
	 * Reads len bytes of value, its length already read.
	 */
	void readBytes(Net8Input stream, int len) throws UtilException, SQLException;

	/**
	 * Passes over the value in the row, reading only its header.
	 */
	void parseHeader(Net8HeaderReader pipe) throws UtilException, SQLException;
}
