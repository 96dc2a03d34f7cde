package com.sap.portals.jdbc.db2;

import com.sap.portals.jdbc.base.BaseColumn;
import com.sap.portals.jdbc.base.BaseImplResultSet;
import com.sap.portals.jdbc.base.BaseSQL;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/**
 * Runs each connection job against the database DB2TEST of a server on this machine (arguments:
 * host and port, by default 127.0.0.1 and 1527) and prints what came back. Its own SQL goes
 * through createImplStatement, as the framework's would.
 */
public class DB2Example {

	static Properties properties(String host, String port) {
		Properties p = new Properties();
		p.setProperty("serverName", host);
		p.setProperty("portNumber", port);
		p.setProperty("databaseName", "db2test");
		p.setProperty("user", "app");
		p.setProperty("password", "app");
		return p;
	}

	/** Runs the SQL as the connection runs its own, and returns its statement. */
	static DB2ImplStatement run(DB2Connection c, String sql) throws SQLException {
		DB2ImplConnection impl = c.getImplConnection();
		DB2ImplStatement s = (DB2ImplStatement) impl.createImplStatement(1000, 1003);
		s.setup(impl, impl.warnings);
		s.setSQL(new BaseSQL(sql, 0, impl.quotingChar, new DB2EscapeTranslator(impl), impl.exceptions));
		s.execute();
		s.getNextResultType();
		return s;
	}

	/** The first column of the first row of a query, through the result set. */
	static String query(DB2Connection c, String sql) throws SQLException {
		DB2ImplStatement s = run(c, sql);
		BaseImplResultSet result = s.getNextResultSet();
		String value = result.fetchAtPosition(0) ? result.getData(1, Types.CHAR).getString(-1, null) : null;
		result.close();
		s.close();
		return value;
	}

	public static void main(String[] args) throws Exception {
		Properties props = properties(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? args[1] : "1527");
		DB2Connection c = new DB2Connection(props, false);
		System.out.println("open: catalog " + c.getCatalog());
		Properties noUser = (Properties) props.clone();
		noUser.setProperty("user", "");
		try {
			new DB2Connection(noUser, false);
		} catch (SQLException e) {
			System.out.println("open without a user: " + e.getMessage());
		}
		DB2Connection xa = new DB2Connection(props, true);
		System.out.println("XA connection: server supports XA " + xa.supportsXA());
		xa.close();

		try {
			run(c, "CREATE TABLE EXAMPLE (ID INT GENERATED ALWAYS AS IDENTITY)");
		} catch (SQLException e) {
			System.out.println("table EXAMPLE: " + e.getMessage());
		}
		String count = "SELECT COUNT(*) FROM EXAMPLE";
		String insert = "INSERT INTO EXAMPLE (ID) VALUES (DEFAULT)";
		c.setAutoCommit(false);
		run(c, insert);
		c.rollback();
		System.out.println("rows after insert and rollback: " + query(c, count));
		run(c, insert);
		c.commit();
		System.out.println("rows after insert and commit: " + query(c, count));
		run(c, insert);
		c.setAutoCommit(true);
		System.out.println("rows after insert and autocommit on: " + query(c, count));

		c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		System.out.println("isolation: " + c.getTransactionIsolation());
		try {
			c.setTransactionIsolation(Connection.TRANSACTION_NONE);
		} catch (SQLException e) {
			System.out.println("isolation NONE: " + e.getMessage());
		}
		c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

		c.setAutoCommit(false);
		run(c, insert);
		c.setSavepoint("SP1");
		run(c, insert);
		c.rollback("SP1");
		c.releaseSavepoint("SP1");
		c.commit();
		System.out.println("rows after savepoint work: " + query(c, count));
		c.setAutoCommit(true);

		System.out.println("client application name: " + c.setClientApplicationName("example"));
		System.out.println("client host name: " + c.setClientHostName("localhost"));
		System.out.println("client user: " + c.setClientUser("o'neil"));
		System.out.println("client accounting info length: " + c.setClientAccountingInfo("x".repeat(300)).length());

		Properties alternate = (Properties) props.clone();
		alternate.setProperty("alternateID", "app");
		DB2Connection a = new DB2Connection(alternate, false);
		System.out.println("alternate ID: current schema " + query(a, "VALUES CURRENT SCHEMA"));
		a.close();

		System.out.println("supports cancel " + c.supportsCancel() + ", select *,column " + c.supportsSelectStarCommaColumn()
			+ ", empty row insert syntax " + c.getEmptyRowInsertSyntax() + ", query timeout " + c.supportsQueryTimeout());
		c.setUpCancelRequest();
		System.out.println("cancel connection set up; query timeout socket " + c.getQueryTimeoutSocket());

		BaseColumn column = new BaseColumn();
		column.tableName = "EXAMPLE";
		column.name = "ID";
		try {
			c.fixupAutoIncrement(column);
			System.out.println("auto-increment: " + column.isAutoIncrement);
		} catch (SQLException e) {
			System.out.println("auto-increment query: " + e.getMessage());
		}

		c.reset();
		System.out.println("reset");
		c.close();
		System.out.println("closed: " + c.getQueryTimeoutSocket().isClosed());
	}
}
