package com.sap.portals.jdbc.db2;

import com.sap.portals.jdbc.base.BaseData;
import com.sap.portals.jdbc.base.BaseImplResultSet;
import com.sap.portals.jdbc.db2.drda.DRDAStatementRequest;

import java.sql.SQLException;

/**
 * The rows of a query, read by position from its request.
 */
public class DB2ImplResultSet extends BaseImplResultSet {

	public DRDAStatementRequest request;
	private int position = -1;

	public DB2ImplResultSet(DRDAStatementRequest request) {
		this.request = request;
	}

	public boolean fetchAtPosition(int position) throws SQLException {
		this.position = position;
		return position >= 0 && position < request.rows.size();
	}

	public BaseData getData(int column, int type) throws SQLException {
		return new BaseData(request.rows.get(position)[column - 1]);
	}

	public void close() throws SQLException {
		request.closeQuery(warnings);
	}
}
