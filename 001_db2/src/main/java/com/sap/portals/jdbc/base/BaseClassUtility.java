package com.sap.portals.jdbc.base;

/**
 * Driver-wide switches.
 */
public class BaseClassUtility {

	/**
	 * Whether options that break the JDBC compatibility suite may be set by connection properties:
	 * only when the system property com.sap.portals.jdbc.exposeCtsIncompatibleOptions is true.
	 */
	public static boolean exposeCtsIncompatibleOptions() {
		return Boolean.getBoolean("com.sap.portals.jdbc.exposeCtsIncompatibleOptions");
	}
}
