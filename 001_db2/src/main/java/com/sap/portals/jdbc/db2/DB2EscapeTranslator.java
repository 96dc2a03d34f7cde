package com.sap.portals.jdbc.db2;

import java.sql.SQLException;

/**
 * Translates the body of a JDBC escape clause into DB2 SQL.
 */
public class DB2EscapeTranslator {

	private final DB2ImplConnection connection;

	public DB2EscapeTranslator(DB2ImplConnection connection) {
		this.connection = connection;
	}

	public String translate(String escape) throws SQLException {
		int space = escape.indexOf(' ');
		String keyword = (space < 0 ? escape : escape.substring(0, space)).toLowerCase();
		String rest = space < 0 ? "" : escape.substring(space + 1).trim();
		switch (keyword) {
			case "fn":
			case "oj":
				return rest;
			case "d":
				return "DATE(" + rest + ")";
			case "t":
				return "TIME(" + rest + ")";
			case "ts":
				return "TIMESTAMP(" + rest + ")";
			case "call":
			case "escape":
				return keyword.toUpperCase() + " " + rest;
			default:
				throw connection.exceptions.getException(7103, new String[] { escape });
		}
	}
}
