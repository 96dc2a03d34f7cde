package com.sap.portals.jdbc.db2;

import com.sap.portals.jdbc.base.BaseColumn;

import java.net.Socket;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The caller's side of a connection: built from the caller's properties, it opens a
 * DB2ImplConnection and hands each connection job to it.
 */
public class DB2Connection {

	private final DB2ImplConnection implConnection;

	/**
	 * Opens a connection. The properties name serverName, portNumber, databaseName (or
	 * locationName), user and password; collectionId defaults to NULLID, user and password to
	 * empty.
	 */
	public DB2Connection(Properties properties, boolean isXAConnection) throws SQLException {
		Properties props = new Properties();
		props.setProperty("collectionId", "NULLID");
		props.setProperty("resultsetMetaDataOptions", "0");
		props.setProperty("user", "");
		props.setProperty("password", "");
		props.putAll(properties);
		implConnection = new DB2ImplConnection(this);
		implConnection.connectProps = props;
		implConnection.isXAConnection = isXAConnection;
		implConnection.open();
	}

	public DB2ImplConnection getImplConnection() {
		return implConnection;
	}

	public boolean supportsXA() {
		return implConnection.comm.supportsXA;
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (autoCommit) {
			implConnection.stopManualTransactionMode();
			implConnection.endUnitOfWork(1);
		} else {
			implConnection.startManualTransactionMode();
		}
	}

	public void commit() throws SQLException {
		implConnection.commitTransaction();
		implConnection.endUnitOfWork(1);
	}

	public void rollback() throws SQLException {
		implConnection.rollbackTransaction();
		implConnection.endUnitOfWork(2);
	}

	public int getTransactionIsolation() throws SQLException {
		return implConnection.getTransactionIsolation();
	}

	public void setTransactionIsolation(int level) throws SQLException {
		implConnection.setTransactionIsolation(level);
	}

	public void setSavepoint(String name) throws SQLException {
		implConnection.setSavepoint(name);
	}

	public void releaseSavepoint(String name) throws SQLException {
		implConnection.releaseSavepoint(name);
	}

	public void rollback(String savepoint) throws SQLException {
		implConnection.rollbackTransaction(savepoint);
	}

	public String setClientApplicationName(String name) throws SQLException {
		return implConnection.setClientApplicationName(name);
	}

	public String setClientHostName(String name) throws SQLException {
		return implConnection.setClientHostName(name);
	}

	public String setClientUser(String user) throws SQLException {
		return implConnection.setClientUser(user);
	}

	public String setClientAccountingInfo(String info) throws SQLException {
		return implConnection.setClientAccountingInfo(info);
	}

	public String getCatalog() throws SQLException {
		return implConnection.getCatalog();
	}

	public boolean supportsCancel() {
		return implConnection.supportsCancel();
	}

	public boolean supportsSelectStarCommaColumn() {
		return implConnection.supportsSelectStarCommaColumn();
	}

	public int getEmptyRowInsertSyntax() {
		return implConnection.getEmptyRowInsertSyntax();
	}

	public boolean supportsQueryTimeout() {
		return implConnection.supportsQueryTimeout();
	}

	public void setUpCancelRequest() throws SQLException {
		implConnection.setUpCancelRequest();
	}

	public Socket getQueryTimeoutSocket() {
		return implConnection.getQueryTimeoutSocket();
	}

	public void fixupAutoIncrement(BaseColumn column) throws SQLException {
		implConnection.fixupAutoIncrement(column);
	}

	public void reset() throws SQLException {
		implConnection.reset();
	}

	public void close() throws SQLException {
		implConnection.close();
	}
}
