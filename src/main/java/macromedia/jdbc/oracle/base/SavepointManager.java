package macromedia.jdbc.oracle.base;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Utilities for managing Savepoints.
 * - Setting a savepoint releases the most recent previous savepoint of the same name.
 *
 */
final class SavepointManager {
	private static String footprint = "$Revision$";

	private BaseExceptions exceptions;
	private BaseConnection connection;
	private OracleSavepoint first;
	private OracleSavepoint last;
	
	/**
	 * Lowered when the newest savepoints are released, so ids are reused. For example, after ids
	 * 0, 1, 2, releasing 1 with the flag set makes the next id 1.
	 */
	int nextId = 0;

	SavepointManager(BaseExceptions exceptions, BaseConnection connection) {
		this.exceptions = exceptions;
		this.connection = connection;
	}

	/**
	 * Set a new save point.
	 */ 
	Savepoint setSavepoint(String name) {
		// An earlier savepoint with the same name, ignoring case, is released alone, without the
		// ones after it. A null name matches nothing.
		unlinkByName(name);
		OracleSavepoint savepoint = new OracleSavepoint();
		savepoint.exceptions = exceptions;
		savepoint.connection = connection;
		savepoint.id = nextId++;
		savepoint.name = name;
		if (first == null) 
			first = savepoint;
		if (last != null) {
			last.next = savepoint;
			savepoint.previous = last;
		}
		last = savepoint;
		return savepoint;
	}
	
	/**
	 * Release a savepoint (and all savepoints set after it if flag set).
	 * @param savepoint the savepoint to release
	 * @param includeFollowing whether the savepoints following it are released too
	 */
	void release(Savepoint savepoint, boolean includeFollowing) {
		OracleSavepoint osp = (OracleSavepoint) savepoint;
		if (null == osp) return;
		if (first == osp) 
			first = osp.next;
		// Releasing the newest savepoint, or one with all after it, moves last back and rewinds
		// nextId to the released id.
		if (last != null && last.id >= osp.id && (includeFollowing || last == osp)) {
			nextId = osp.id;
			last = osp.previous;
		}
		osp.released = true;
		if (osp.previous != null)
			osp.previous.next = osp.next;
		if (osp.next != null){
			osp.next.previous = osp.previous;
		}
		OracleSavepoint recurseSp = osp.next;
		osp.next = null;
		osp.previous = null;
		// One recursion level per following savepoint, each unlinked in turn.
		if (includeFollowing)
			release(recurseSp, true);
	}

	/** 
	 * Removes all save point entries from memory.
	 *
	 * Call while tearing down.
	 */
	void remove() {
		if (first != null) {
			release(first, true);
		}
	}

	private void unlinkByName(String name) {
		// Searches newest first, so only the latest duplicate is removed.
		for (OracleSavepoint p = last; p != null; p = p.previous) 
			if (p.name != null && p.name.equalsIgnoreCase(name)) {
				release(p, false);
				break;
			}
	}
	
	/** 
	 * Return the name of the Savepoint; for an unnamed one
	 * 'SPMNX' where X is the id of the savepoint.
	 */
	String getSavepointName(Savepoint savepoint) throws SQLException {
		OracleSavepoint osp = (OracleSavepoint) savepoint;
		// For example, id 3 gives "SPMN3". Because ids are reused, two unnamed savepoints set at
		// different times can share a name.
		if (osp.name == null)
			return "SPMN" + Integer.toString(osp.id);
		return osp.name;
	}

	/**
	 * Return savepoint with most recent name matching that provided.
	 * 
	 * Return null if not found.
	 * 
	 * Do not validate that the savepoint is still active.
	 * @param name the savepoint name, compared ignoring case
	 * @return the matching savepoint or null
	 */
	Savepoint findSavepoint(String name) {
		// Newest first, so the latest of several same-named savepoints wins.
		for (OracleSavepoint p = last; p != null; p = p.previous) {
			if (p.name != null && p.name.equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}

	/** 
	 * Return true if the provided Savepoint is valid.
	 * 
	 * A valid Savepoint is one that:
	 * -Came from this connection.
	 * -If propagate, was not already released.
	 * 
	 * Savepoints of other implementations are always considered valid.
	 * @param savepoint the savepoint to check
	 * @return whether the savepoint is valid
	 */
	boolean isValid(Savepoint savepoint, boolean propagate) {
		// Savepoints of other classes always pass. Released ones fail only when propagate is set.
		if (savepoint instanceof OracleSavepoint) {
			OracleSavepoint osp = (OracleSavepoint) savepoint;
			if (osp.connection != connection) {
				return false;
			}
			if (propagate && osp.released) {
				return false;
			}
		}
		return true;
	}
}
