/*
 * Holds one savepoint's id, optional name, released flag and its previous and next links in the
 * chain that SavepointManager keeps; a named savepoint reports only its name and an unnamed one
 * only its id.
 */
package macromedia.jdbc.oracle.base;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * An Oracle savepoint
 * 
 */
public final class OracleSavepoint implements Savepoint {
	private static String footprint = "$Revision$";

	BaseExceptions exceptions;

	Object connection;
	
	int id;
	String name;
	
	boolean released = false;
	
	OracleSavepoint previous;
	OracleSavepoint next;
	
	@Override
	public int getSavepointId() throws SQLException {
		if (null != name) {
			throw exceptions.createException(6080);
		}
		return id;
	}

	@Override
	public String getSavepointName() throws SQLException {
		if (null == name) {
			throw exceptions.createException(6081);
		}
		return name;
	}
}
