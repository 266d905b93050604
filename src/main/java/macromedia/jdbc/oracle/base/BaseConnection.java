package macromedia.jdbc.oracle.base;

import java.sql.SQLXML;
import java.sql.Savepoint;

/**
 * The driver's side of a JDBC connection: its exceptions, savepoints and SQLXML values.
 */
public class BaseConnection
{
	/**
	 * The implementation connection of the database this connection talks to.
	 */
	public Object implConnection;

	/**
	 * 0 lets a getter give null for a null value it cannot convert.
	 */
	public int conversionMode;

	BaseExceptions exceptions = new BaseExceptions();

	SavepointManager savepoints = new SavepointManager(exceptions, this);

	public BaseExceptions getExceptions()
	{
		return exceptions;
	}

	public Savepoint setSavepoint(String name)
	{
		return savepoints.setSavepoint(name);
	}

	/**
	 * Releases the savepoint and all that were set after it.
	 */
	public void releaseSavepoint(Savepoint savepoint)
	{
		savepoints.release(savepoint, true);
	}

	public SQLXML createSQLXML()
	{
		return new OracleSqlXml(exceptions);
	}
}
