package com.sap.portals.jdbc.base;

import java.sql.SQLException;

/**
 * A statement as the driver runs it: set up on a connection, given its SQL, executed.
 */
public abstract class BaseImplStatement {

	public BaseImplConnection implConnection;
	public BaseWarnings warnings;
	public BaseExceptions exceptions;
	public BaseSQL sql;

	public void setup(BaseImplConnection connection, BaseWarnings warnings) {
		this.implConnection = connection;
		this.warnings = warnings;
	}

	public void setSQL(BaseSQL sql) {
		this.sql = sql;
	}

	public abstract void execute() throws SQLException;

	public abstract int getNextResultType() throws SQLException;

	public abstract BaseImplResultSet getNextResultSet() throws SQLException;

	public abstract void close() throws SQLException;
}
