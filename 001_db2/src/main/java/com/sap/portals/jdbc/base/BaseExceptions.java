package com.sap.portals.jdbc.base;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Makes the driver's SQLExceptions: the text of a message number comes from the messages file,
 * and the number is the vendor code unless another is given.
 */
public class BaseExceptions {

	private static final ResourceBundle messages = ResourceBundle.getBundle("com.sap.portals.jdbc.base.messages");

	public SQLException getException(int id) {
		return getException(id, (String[]) null);
	}

	public SQLException getException(int id, String[] parameters) {
		return getException(id, format(id, parameters), null, id);
	}

	public SQLException getException(int id, String reason, String sqlState, int vendorCode) {
		return new SQLException(reason == null ? format(id, null) : reason, sqlState == null ? "HY000" : sqlState, vendorCode);
	}

	public SQLException getException(Throwable t) {
		if (t instanceof SQLException) {
			return (SQLException) t;
		}
		SQLException e = getException(7100, new String[] { String.valueOf(t) });
		e.initCause(t);
		return e;
	}

	private static String format(int id, String[] parameters) {
		return "[" + id + "] " + MessageFormat.format(messages.getString(String.valueOf(id)), (Object[]) parameters);
	}
}
