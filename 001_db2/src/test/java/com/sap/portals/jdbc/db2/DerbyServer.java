package com.sap.portals.jdbc.db2;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.DriverManager;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Derby's Network Server on 127.0.0.1, the DRDA server that stands in for DB2, with the database
 * DB2TEST created first in a new folder. main() keeps it running on port 1527 for the README example.
 */
public class DerbyServer {

	public static final String DATABASE = "DB2TEST";

	/** Starts the server on the port (0: a free one) and returns the port. */
	public static int start(int port) throws Exception {
		System.setProperty("derby.system.home", Files.createTempDirectory("derby").toString());
		System.setProperty("derby.stream.error.file", "derby.log");
		System.setProperty("derby.locks.waitTimeout", "2");
		DriverManager.getConnection("jdbc:derby:" + DATABASE + ";create=true").close();
		if (port == 0) {
			try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				port = free.getLocalPort();
			}
		}
		NetworkServerControl server = new NetworkServerControl(InetAddress.getByName("127.0.0.1"), port);
		server.start(null);
		for (int i = 0; i < 100; i++) {
			try {
				server.ping();
				return port;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("Derby's server did not start");
	}

	public static void main(String[] args) throws Exception {
		start(1527);
		System.out.println("Derby's Network Server: 127.0.0.1:1527, database " + DATABASE);
		Thread.currentThread().join();
	}
}
