package com.sap.portals.jdbc.base;

/**
 * A result column as the connection's metadata fix-ups see it.
 */
public class BaseColumn {

	public String tableName;
	public String name;
	public boolean isAutoIncrement;
}
