package com.sap.portals.jdbc.base;

import java.sql.SQLWarning;

/**
 * The chain of warnings of a connection or statement.
 */
public class BaseWarnings {

	private SQLWarning first;

	public void add(SQLWarning warning) {
		if (first == null) {
			first = warning;
		} else {
			first.setNextWarning(warning);
		}
	}

	public SQLWarning get() {
		return first;
	}
}
