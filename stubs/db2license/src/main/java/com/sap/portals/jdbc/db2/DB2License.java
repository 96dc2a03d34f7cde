package com.sap.portals.jdbc.db2;

/**
 * Compile-only stand-in for the licensed edition's licence class, so that checkLicense() compiles.
 * It is on no run or test classpath: without it, checkLicense() finds no licence class and checks
 * nothing, as the code says. It grants nothing.
 */
public class DB2License {

	public static final int CONNECT_TO_UDB = 1;
	public static final int CONNECT_TO_MVS = 2;

	public int getConnectionType() {
		throw new UnsupportedOperationException("compile-only stand-in");
	}
}
