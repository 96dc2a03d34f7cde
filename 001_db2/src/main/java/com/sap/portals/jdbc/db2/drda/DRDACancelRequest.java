package com.sap.portals.jdbc.db2.drda;

import com.sap.portals.jdbc.db2.DB2ImplConnection;

/**
 * The second connection kept open so that a request can be cancelled while the main socket waits.
 */
public class DRDACancelRequest extends DRDARequest {

	public DRDACancelRequest(DB2ImplConnection connection, DRDACommunication comm, DRDAByteOrderedDataReader reader,
			DRDAByteOrderedDataWriter writer) {
		super(connection, comm, reader, writer);
	}
}
