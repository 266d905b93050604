package macromedia.jdbc.oracle;

import macromedia.jdbc.oracle.base.BaseExceptions;

/**
 * The implementation side of a statement: the connection it runs on and its exceptions.
 */
public class OracleImplStatement
{
	public OracleImplConnection implConn;

	public BaseExceptions exceptions;

	public OracleImplStatement(OracleImplConnection implConn)
	{
		this.implConn = implConn;
		exceptions = implConn.connection.getExceptions();
	}
}
