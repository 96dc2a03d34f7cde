package com.sap.portals.jdbc.base;

/**
 * One value fetched from a result set.
 */
public class BaseData {

	private final Object value;

	public BaseData(Object value) {
		this.value = value;
	}

	/**
	 * The value as text, cut to maxLength characters unless that is negative; null for SQL NULL.
	 */
	public String getString(int maxLength, BaseExceptions exceptions) {
		String s = value == null ? null : value.toString();
		return s != null && maxLength >= 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
	}
}
