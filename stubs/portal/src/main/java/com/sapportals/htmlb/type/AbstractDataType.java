package com.sapportals.htmlb.type;

/**
 * Stand-in for the HTMLB data type of a table cell.
 */
public class AbstractDataType {

	private final Object mValue;

	public AbstractDataType(Object aValue) {
		mValue = aValue;
	}

	public String getValueAsString() {
		return mValue == null ? "" : mValue.toString();
	}
}
