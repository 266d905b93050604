package macromedia.jdbc.oracle;

import java.sql.SQLException;

import macromedia.jdbc.oracle.net8.Net8FetchReader;
import macromedia.jdbc.oracle.net8.Net8HeaderReader;
import macromedia.jdbc.oracle.util.UtilException;

/**
 * Finishes the read of a value in a row; the default one has nothing left to read.
 */
public class OracleAccessor
{
	public static final OracleAccessor DEFAULT = new OracleAccessor();

	public void finishRead(Net8FetchReader stream) throws UtilException, SQLException
	{
	}

	public void finishParse(Net8HeaderReader pipe) throws UtilException, SQLException
	{
	}
}
