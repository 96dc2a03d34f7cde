package com.sap.portals.jdbc.db2.drda;

import com.sap.portals.jdbc.base.BaseExceptions;
import com.sap.portals.jdbc.db2.DB2ImplConnection;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

/**
 * The socket to the server and what the server said of itself when the connection logged in.
 */
public class DRDACommunication {

	public Socket socket;
	public BaseExceptions exceptions;
	public DRDAPackageManager packageManager;
	public DRDATransliterator defaultCCSIDTransliterator;
	public DRDATransliterator.Pool transliteratorPool;

	/** From the server's attributes: its class name (SRVCLSNM) and release level (SRVRLSLV). */
	public String serverClassName;
	public String ServerReleaseLevel;
	/** From the access reply: the product id (PRDID), such as SQL09070, DSN09015 or QSQ05040. */
	public String productId;
	public int SQLAMLevel;
	public boolean supportsXA;
	public boolean supportsCancel;
	/** 1 Windows, 2 AIX, 3 z/OS, 4 Solaris, 5 HP-UX, 6 Linux and other UDB platforms, 8 AS/400. */
	public int serverOS;
	/** 3 z/OS, 8 AS/400, 9 a UDB server of version 8 or later and other servers, 5 an older UDB. */
	public int serverType;

	private final DB2ImplConnection connection;

	public DRDACommunication(DB2ImplConnection connection, String host, String port, BaseExceptions exceptions)
			throws SQLException {
		this.connection = connection;
		this.exceptions = exceptions;
		try {
			socket = new Socket(host, Integer.parseInt(port));
		} catch (IOException | NumberFormatException e) {
			throw exceptions.getException(e);
		}
		packageManager = new DRDAPackageManager(connection);
	}

	/** Strings of the DDM layer are EBCDIC (CCSID 500); data use the pool's transliterators. */
	public void setClientSideTransliteration() {
		transliteratorPool = new DRDATransliterator.Pool();
		defaultCCSIDTransliterator = transliteratorPool.get(500);
	}

	public DRDAByteOrderedDataReader createReader() {
		return new DRDAByteOrderedDataReader(this);
	}

	public Socket getSocket() {
		return socket;
	}

	/** Derives the server's platform and type from its class name and product id. */
	public void setServerInfo() {
		String name = serverClassName == null ? "" : serverClassName.toUpperCase();
		String product = productId == null ? "" : productId.toUpperCase();
		if (name.startsWith("QAS") || product.startsWith("QSQ")) {
			serverOS = 8;
		} else if (product.startsWith("DSN")) {
			serverOS = 3;
		} else if (name.contains("/NT") || name.contains("/WIN")) {
			serverOS = 1;
		} else if (name.contains("/6000") || name.contains("/AIX")) {
			serverOS = 2;
		} else if (name.contains("/SUN")) {
			serverOS = 4;
		} else if (name.contains("/HP")) {
			serverOS = 5;
		} else {
			serverOS = 6;
		}
		if (serverOS == 3 || serverOS == 8) {
			serverType = serverOS;
		} else if (product.startsWith("SQL") && product.compareTo("SQL08") < 0) {
			serverType = 5;
		} else {
			serverType = 9;
		}
		supportsCancel = connection.cancelToken != null;
	}

	/** The connection works at the lower of the server's SQLAM level and this driver's. */
	public void fixSQLAMLevels() {
		SQLAMLevel = Math.min(SQLAMLevel, DRDARequest.SQLAM_LEVEL);
	}

	public void close() throws SQLException {
		try {
			socket.close();
		} catch (IOException e) {
			throw exceptions.getException(e);
		}
	}
}
