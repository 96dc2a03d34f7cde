package com.sap.portals.jdbc.db2;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class DB2ConnectionTest {

	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		port = DerbyServer.start(0);
	}

	@Test
	public void opensAndCloses() throws Exception {
		DB2Connection c = new DB2Connection(DerbyServer.properties(port), false);
		assertEquals("DB2TEST", c.getCatalog());
		c.close();
	}
}
