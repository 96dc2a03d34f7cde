package com.sap.portals.jdbc.base;

import java.util.Properties;

/**
 * The state every driver connection shares: its properties, exceptions, warnings and quoting.
 */
public abstract class BaseImplConnection {

	public Properties connectProps;
	public BaseExceptions exceptions = new BaseExceptions();
	public BaseWarnings warnings = new BaseWarnings();
	public char quotingChar;
	public boolean isXAConnection;
}
