/*
 * Checks how BaseConnection and its SavepointManager number, name, find and release savepoints.
 * Unnamed savepoints get names of the form SPMN plus their id. Named ones are found without regard
 * to case, and setting an existing name again replaces only the older savepoint. Releasing a
 * savepoint also ends those set after it.
 */
package macromedia.jdbc.oracle.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.sql.Savepoint;

import org.junit.Test;

public class SavepointManagerTest
{
	@Test
	public void setFindRelease() throws SQLException
	{
		BaseConnection c = new BaseConnection();
		SavepointManager m = c.savepoints;
		Savepoint a = c.setSavepoint(null);
		Savepoint b = c.setSavepoint("b");
		Savepoint b2 = c.setSavepoint("B");
		// b was replaced when B was set. It fails isValid with true but still passes with false.
		assertFalse(m.isValid(b, true));
		assertTrue(m.isValid(b, false));
		assertSame(b2, m.findSavepoint("b"));
		Savepoint d = c.setSavepoint(null);
		Savepoint e = c.setSavepoint(null);
		assertEquals(0, a.getSavepointId());
		// e takes its name from its id, while b2 keeps the name it was given, with its case
		// unchanged.
		assertEquals("SPMN3", m.getSavepointName(e));
		assertEquals("B", m.getSavepointName(b2));

		// Releasing d ends d but leaves e, set after it, valid.
		m.release(d, false);
		assertFalse(m.isValid(d, true));
		assertTrue(m.isValid(e, true));
		// Releasing b2 also ends e, set after it, but keeps a, set before it.
		c.releaseSavepoint(b2);
		assertFalse(m.isValid(e, true));
		assertTrue(m.isValid(a, true));
		assertNull(m.findSavepoint("b"));
		// After these releases, the next unnamed savepoint is named SPMN1.
		assertEquals("SPMN1", m.getSavepointName(c.setSavepoint(null)));
		// A savepoint made on another connection is not valid here.
		assertFalse(m.isValid(new BaseConnection().setSavepoint(null), false));

		// Setting "x" again releases the older one alone: "y" stays, and ids go on past it
		c.setSavepoint("x");
		Savepoint y = c.setSavepoint("y");
		c.setSavepoint("X");
		assertSame(y, m.findSavepoint("y"));
		assertEquals("SPMN5", m.getSavepointName(c.setSavepoint(null)));
	}

	@Test
	public void wrongKindRefused()
	{
		BaseConnection c = new BaseConnection();
		// A named savepoint has no id (6080), and an unnamed one has no name (6081).
		try
		{
			c.setSavepoint("n").getSavepointId();
			fail();
		}
		catch (SQLException e)
		{
			assertEquals(6080, e.getErrorCode());
		}
		try
		{
			c.setSavepoint(null).getSavepointName();
			fail();
		}
		catch (SQLException e)
		{
			assertEquals(6081, e.getErrorCode());
		}
	}
}
