package macromedia.jdbc.oracle.base;

import java.sql.SQLException;

/**
 * Creates the SQLExceptions of the driver; each carries its driver error code.
 */
public class BaseExceptions
{
	/**
	 * Returns an exception whose error code is the given driver code.
	 */
	public SQLException createException(int code)
	{
		return new SQLException(String.valueOf(code), null, code);
	}

	/**
	 * Returns the exception as an SQLException, wrapping any other kind.
	 */
	public SQLException wrapException(Exception e)
	{
		if (e instanceof SQLException)
			return (SQLException) e;
		return new SQLException(e.getMessage(), e);
	}
}
