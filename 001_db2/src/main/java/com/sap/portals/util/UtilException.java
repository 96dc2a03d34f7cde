package com.sap.portals.util;

/**
 * A failure of the utility layer, such as closing a stream.
 */
public class UtilException extends Exception {

	public UtilException(Throwable cause) {
		super(cause);
	}
}
