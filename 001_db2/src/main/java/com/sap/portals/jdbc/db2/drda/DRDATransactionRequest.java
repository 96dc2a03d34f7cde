package com.sap.portals.jdbc.db2.drda;

import com.sap.portals.jdbc.base.BaseWarnings;
import com.sap.portals.jdbc.db2.DB2ImplConnection;

import java.sql.SQLException;

/**
 * Ends a unit of work: 1 commits (RDBCMM), 2 rolls back (RDBRLLBCK). On an XA connection a local
 * transaction is ended the same way, chosen by commitXA() or rollBackXA() before submitRequest().
 */
public class DRDATransactionRequest extends DRDARequest {

	private int pending;

	public DRDATransactionRequest(DB2ImplConnection connection, DRDACommunication comm,
			DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer) {
		super(connection, comm, reader, writer);
	}

	public void commitXA() {
		pending = 1;
	}

	public void rollBackXA() {
		pending = 2;
	}

	public void submitRequest() throws SQLException {
		submitRequest(pending);
	}

	public void submitRequest(int status) throws SQLException {
		writer.command(status == 1 ? RDBCMM : RDBRLLBCK);
		writer.send();
	}

	/** Reads the end of the unit of work (ENDUOWRM) and its SQLCA. */
	public void processReply(BaseWarnings warnings) throws SQLException {
		receive(warnings);
	}
}
