package com.sap.portals.jdbc.db2;

import com.sap.portals.jdbc.base.BaseExceptions;
import com.sap.portals.jdbc.base.BaseImplResultSet;
import com.sap.portals.jdbc.base.BaseImplStatement;
import com.sap.portals.jdbc.db2.drda.DRDAByteOrderedDataReader;
import com.sap.portals.jdbc.db2.drda.DRDAByteOrderedDataWriter;
import com.sap.portals.jdbc.db2.drda.DRDAPackageSection;
import com.sap.portals.jdbc.db2.drda.DRDAStatementRequest;

import java.sql.SQLException;

/**
 * One SQL statement run in a section of the connection's packages. A query opens a cursor whose
 * rows its result set reads; another statement runs at once. While the connection is in
 * autocommit, the statement's unit of work is committed after it (a query's when it closes).
 */
public class DB2ImplStatement extends BaseImplStatement {

	public static final int RESULT_NONE = 0;
	public static final int RESULT_SET = 1;
	public static final int RESULT_UPDATE_COUNT = 2;

	public boolean isCursorSelect;
	public boolean isStoredProc;
	public boolean settingSpecialRegister;
	public DRDAPackageSection packageConsistencyToken;
	public DRDAStatementRequest request;
	public DB2ImplResultSet resultSet;
	public DB2ImplResultSet[] resultSetArray;

	private final DB2ImplConnection connection;
	private boolean holdCursors;
	private String addToCreateTable;
	private DRDAByteOrderedDataReader reader;
	private DRDAByteOrderedDataWriter writer;
	private int results;

	public DB2ImplStatement(DB2ImplConnection connection, int type, int concurrency, BaseExceptions exceptions) {
		this.connection = connection;
		this.exceptions = exceptions;
	}

	public void setCursorHoldability(boolean holdCursors) {
		this.holdCursors = holdCursors;
	}

	/** Text added to the end of every CREATE TABLE statement, such as an IN tablespace clause. */
	public void setAddToCreateTable(String addToCreateTable) {
		this.addToCreateTable = addToCreateTable;
	}

	public void setReader(DRDAByteOrderedDataReader reader) {
		this.reader = reader;
	}

	public void setWriter(DRDAByteOrderedDataWriter writer) {
		this.writer = writer;
	}

	/** Statements here take no parameter sets. */
	public boolean isParameterSetsEmpty() {
		return true;
	}

	public void execute() throws SQLException {
		String text = sql.getSQL();
		if (addToCreateTable != null && text.trim().toUpperCase().startsWith("CREATE TABLE")) {
			text = text + " " + addToCreateTable;
		}
		isCursorSelect = sql.isQuery();
		request = new DRDAStatementRequest(connection, connection.comm, reader, writer);
		packageConsistencyToken = connection.comm.packageManager.getSection(holdCursors);
		if (isCursorSelect) {
			request.openQuery(packageConsistencyToken, text, warnings);
			resultSet = new DB2ImplResultSet(request);
			results = RESULT_SET;
		} else {
			request.execute(packageConsistencyToken, text, settingSpecialRegister, warnings);
			results = RESULT_UPDATE_COUNT;
			if (connection.inAutoCommit) {
				connection.commitTransaction();
				connection.endUnitOfWork(1);
			}
		}
	}

	/** RESULT_SET or RESULT_UPDATE_COUNT for the result of execute(), then RESULT_NONE. */
	public int getNextResultType() throws SQLException {
		int next = results;
		results = RESULT_NONE;
		return next;
	}

	public BaseImplResultSet getNextResultSet() throws SQLException {
		return resultSet;
	}

	public void close() throws SQLException {
		connection.implStatements.remove(this);
		if (request == null) {
			return;
		}
		request.closeQuery(warnings);
		connection.comm.packageManager.freeThisSectionNumber(packageConsistencyToken);
		packageConsistencyToken.sectionNumber = 0;
		if (isCursorSelect && connection.inAutoCommit) {
			connection.commitTransaction();
			connection.endUnitOfWork(1);
		}
	}
}
