package com.sap.portals.jdbc.base;

import java.sql.SQLException;

/**
 * The rows a statement returned, read by position.
 */
public abstract class BaseImplResultSet {

	protected BaseImplStatement implStatement;
	protected BaseWarnings warnings;

	public void setImplStatement(BaseImplStatement statement) {
		implStatement = statement;
	}

	public void setWarnings(BaseWarnings warnings) {
		this.warnings = warnings;
	}

	/**
	 * Moves to the row at the 0-based position; false when there is none.
	 */
	public abstract boolean fetchAtPosition(int position) throws SQLException;

	/**
	 * The value of the 1-based column of the current row, as the java.sql.Types type asks.
	 */
	public abstract BaseData getData(int column, int type) throws SQLException;

	public abstract void close() throws SQLException;
}
