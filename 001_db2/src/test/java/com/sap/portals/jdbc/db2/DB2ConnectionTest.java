/*
 * Tests DB2Connection against a Derby Network Server that startServer launches once per class on a
 * free port, with a table T and a schema "O'NEIL" that later tests rely on. Tests open connections
 * through open(), which lays extra properties over the base ones for the server address. They
 * count committed rows through a second connection in rows(). Because every test shares T, each
 * one compares counts with a value it took first rather than with fixed numbers.
 */
package com.sap.portals.jdbc.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.sap.portals.jdbc.db2.DB2Example.query;
import static com.sap.portals.jdbc.db2.DB2Example.run;

import com.sap.portals.jdbc.base.BaseColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connection jobs against Derby's Network Server.
 */
public class DB2ConnectionTest {

	/**
	 * Set once by startServer; open() reads it, so no connection can be opened before the class
	 * setup has run.
	 */
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		port = DerbyServer.start(0);
		DB2Connection c = open(new Properties(), false);
		// The identity column lets every insert use DEFAULT, so each INSERT adds exactly one row
		// and the tests only ever read COUNT(*).
		run(c, "CREATE TABLE T (ID INT GENERATED ALWAYS AS IDENTITY)");
		// Quoted, so the name keeps its apostrophe; alternateIdSetsTheCurrentSchema expects
		// exactly this schema.
		run(c, "CREATE SCHEMA \"O'NEIL\"");
		c.close();
	}

	private static DB2Connection open(Properties extra, boolean xa) throws SQLException {
		Properties p = DB2Example.properties("127.0.0.1", String.valueOf(port));
		// putAll comes after the base properties, so a key in extra replaces the base value, such
		// as databaseName in the failure cases.
		p.putAll(extra);
		return new DB2Connection(p, xa);
	}

	/**
	 * A separate connection sees only committed rows. It must be called only when the connection
	 * under test holds no uncommitted insert, or it waits on the row lock and fails after Derby's
	 * two-second lock timeout.
	 */
	private static int rows() throws SQLException {
		DB2Connection other = open(new Properties(), false);
		int count = Integer.parseInt(query(other, "SELECT COUNT(*) FROM T"));
		other.close();
		return count;
	}

	/**
	 * The connection must fail with exactly this vendor code; close() runs only if opening wrongly
	 * succeeds, after which fail() reports the code.
	 */
	private static void assertError(int code, Properties props, boolean xa) {
		try {
			open(props, xa).close();
			fail("no error " + code);
		} catch (SQLException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void opensWithTheGivenPropertiesOnly() throws Exception {
		DB2Connection c = open(new Properties(), false);
		// The catalog is the database name the server was created with.
		assertEquals("DB2TEST", c.getCatalog());
		assertFalse(c.supportsCancel());
		c.close();
		// Closing the connection also closes its query-timeout socket.
		assertTrue(c.getQueryTimeoutSocket().isClosed());

		Properties p = new Properties();
		p.setProperty("user", "");
		assertError(7091, p, false);
		// p is reused, so the password case keeps a non-empty user and fails only on the empty
		// password.
		p.setProperty("user", "app");
		p.setProperty("password", "");
		assertError(7092, p, false);
		Properties none = DB2Example.properties("127.0.0.1", String.valueOf(port));
		none.remove("databaseName");
		try {
			new DB2Connection(none, false);
			fail();
		} catch (SQLException e) {
			assertEquals(7083, e.getErrorCode());
		}
		// With only locationName given, the connection is still refused, now with a different code
		// than for no name at all.
		none.setProperty("locationName", "db2test");
		try {
			new DB2Connection(none, false);
			fail();
		} catch (SQLException e) {
			assertEquals(7097, e.getErrorCode());
		}
		p = new Properties();
		p.setProperty("databaseName", "nosuchdb");
		try {
			open(p, false);
			fail();
		} catch (SQLException e) {
			// An unknown database is rejected by the server with a negative SQLCODE, and its
			// message names the database in upper case.
			assertTrue(e.getErrorCode() < 0);
			assertTrue(e.getMessage(), e.getMessage().contains("NOSUCHDB"));
		}
	}

	@Test
	public void commitsAndRollsBackLocalAndXAWork() throws Exception {
		// The same rollback, commit and autocommit steps run once on a plain and once on an XA
		// connection.
		for (boolean xa : new boolean[] { false, true }) {
			DB2Connection c = open(new Properties(), xa);
			assertEquals(xa, c.supportsXA());
			int before = rows();
			c.setAutoCommit(false);
			run(c, "INSERT INTO T (ID) VALUES (DEFAULT)");
			c.rollback();
			assertEquals(before, rows());
			run(c, "INSERT INTO T (ID) VALUES (DEFAULT)");
			c.commit();
			assertEquals(before + 1, rows());
			run(c, "INSERT INTO T (ID) VALUES (DEFAULT)");
			// The third insert is still pending here; switching autocommit on commits it, so the
			// count rises to before + 2.
			c.setAutoCommit(true);
			assertEquals(before + 2, rows());
			c.close();
		}
	}

	@Test
	public void endUnitOfWorkResetsOpenCursors() throws Exception {
		DB2Connection c = open(new Properties(), false);
		c.setAutoCommit(false);
		DB2ImplStatement held = run(c, "SELECT ID FROM T");
		c.commit();
		// Cursors are held by default, so the commit leaves the cursor open.
		assertTrue(held.request.isCursorOpen);
		c.close();

		Properties p = new Properties();
		p.setProperty("withholdcursors", "false");
		// The system property is set only around open() and cleared in finally, so it cannot leak
		// into other tests.
		System.setProperty("com.sap.portals.jdbc.exposeCtsIncompatibleOptions", "true");
		try {
			c = open(p, false);
		} finally {
			System.clearProperty("com.sap.portals.jdbc.exposeCtsIncompatibleOptions");
		}
		c.setAutoCommit(false);
		DB2ImplStatement s = run(c, "SELECT ID FROM T");
		assertTrue(s.request.isCursorOpen);
		c.commit();
		// Without held cursors, the commit closes the cursor and leaves no more data to fetch.
		assertFalse(s.request.isCursorOpen);
		assertFalse(s.resultSet.request.moreData);
		c.close();
	}

	@Test
	public void isolationReachesTheServer() throws Exception {
		DB2Connection writer = open(new Properties(), false);
		writer.setAutoCommit(false);
		int before = Integer.parseInt(query(writer, "SELECT COUNT(*) FROM T"));
		run(writer, "INSERT INTO T (ID) VALUES (DEFAULT)");
		DB2Connection c = open(new Properties(), false);
		try {
			// At the default isolation this read waits on the writer's lock on its uncommitted
			// row, and the server gives up with state 40XL1 after the two-second lock timeout.
			query(c, "SELECT COUNT(*) FROM T");
			fail("read the uncommitted row at READ COMMITTED");
		} catch (SQLException e) {
			assertEquals("40XL1", e.getSQLState());
		}
		c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, c.getTransactionIsolation());
		// At READ_UNCOMMITTED the same count includes the writer's uncommitted row.
		assertEquals(String.valueOf(before + 1), query(c, "SELECT COUNT(*) FROM T"));
		try {
			c.setTransactionIsolation(Connection.TRANSACTION_NONE);
			fail();
		} catch (SQLException e) {
			assertEquals(7072, e.getErrorCode());
		}
		// The rollback removes the row and its lock before other tests count T.
		writer.rollback();
		writer.close();
		c.close();
	}

	@Test
	public void savepointsKeepTheWorkBeforeThem() throws Exception {
		DB2Connection c = open(new Properties(), false);
		c.setAutoCommit(false);
		int before = Integer.parseInt(query(c, "SELECT COUNT(*) FROM T"));
		run(c, "INSERT INTO T (ID) VALUES (DEFAULT)");
		c.setSavepoint("SP1");
		run(c, "INSERT INTO T (ID) VALUES (DEFAULT)");
		// Only the insert after SP1 is undone; the first one stays, so the count is before + 1.
		c.rollback("SP1");
		assertEquals(String.valueOf(before + 1), query(c, "SELECT COUNT(*) FROM T"));
		c.releaseSavepoint("SP1");
		assertEquals(2, c.getImplConnection().implStatements.size());
		try {
			c.rollback("SP1");
			fail();
		} catch (SQLException e) {
			// Once the savepoint is released, rolling back to it fails with the server's state
			// 3B001.
			assertEquals("3B001", e.getSQLState());
		}
		c.rollback();
		c.close();
	}

	@Test
	public void clientInfoIsCutAt255() throws Exception {
		DB2Connection c = open(new Properties(), false);
		// "o'neil" has 6 characters, so 60 copies give 360 characters, which is over the 255 limit
		// and includes apostrophes.
		String longName = "o'neil".repeat(60);
		// Each setter returns the value it kept: long values cut to their first 255 characters,
		// short ones unchanged.
		assertEquals(longName.substring(0, 255), c.setClientApplicationName(longName));
		assertEquals("host", c.setClientHostName("host"));
		assertEquals("o'neil", c.setClientUser("o'neil"));
		assertEquals(longName.substring(0, 255), c.setClientAccountingInfo(longName));
		c.close();
	}

	@Test
	public void alternateIdSetsTheCurrentSchema() throws Exception {
		Properties p = new Properties();
		p.setProperty("alternateID", "o'neil");
		DB2Connection c = open(p, false);
		// The lower-case alternateID comes back as the upper-case schema created in startServer.
		assertEquals("O'NEIL", query(c, "VALUES CURRENT SCHEMA"));
		c.close();
	}

	@Test
	public void cancelConnectionCopiesTheTimeout() throws Exception {
		Properties p = new Properties();
		p.setProperty("enableCancelTimeout", "true");
		DB2Connection c = open(p, false);
		c.getQueryTimeoutSocket().setSoTimeout(4321);
		// The cancel connection is set up after the timeout change and must copy the 4321 ms;
		// closing the main connection closes its socket too.
		c.setUpCancelRequest();
		assertEquals(4321, c.getImplConnection().cancelRequest.comm.getSocket().getSoTimeout());
		assertTrue(c.getImplConnection().cancelRequest.comm.getSocket().isConnected());
		c.close();
		assertTrue(c.getImplConnection().cancelRequest.comm.getSocket().isClosed());
	}

	@Test
	public void autoIncrementQueryGivesTheServerAnswer() throws Exception {
		DB2Connection c = open(new Properties(), false);
		BaseColumn column = new BaseColumn();
		column.tableName = "T";
		column.name = "ID";
		try {
			// The server's error for this lookup reaches the caller as an SQLException, and the
			// column stays not auto-increment.
			c.fixupAutoIncrement(column);
			fail();
		} catch (SQLException e) {
			assertEquals("42X05", e.getSQLState());
		}
		assertFalse(column.isAutoIncrement);
		c.close();
	}

	@Test
	public void resetCommits() throws Exception {
		DB2Connection c = open(new Properties(), false);
		int before = rows();
		c.setAutoCommit(false);
		run(c, "INSERT INTO T (ID) VALUES (DEFAULT)");
		// reset() commits the pending insert, which rows() then sees.
		c.reset();
		assertEquals(before + 1, rows());
		c.close();
	}

	@Test
	public void noLicenceClassIsOnTheClasspath() throws Exception {
		try {
			// The licence class must be absent from the classpath, and a connection must still
			// open without it.
			Class.forName("com.sap.portals.jdbc.db2.DB2License");
			fail();
		} catch (ClassNotFoundException expected) {
		}
		open(new Properties(), false).close();
	}
}
