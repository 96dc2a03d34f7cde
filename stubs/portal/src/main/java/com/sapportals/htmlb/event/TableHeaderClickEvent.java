package com.sapportals.htmlb.event;

/**
 * Stand-in for the HTMLB header click event: the 1-based column clicked.
 */
public class TableHeaderClickEvent extends Event {

	private final int mColumn;

	public TableHeaderClickEvent(String aAction, int aColumn) {
		super(aAction);
		mColumn = aColumn;
	}

	public int getColumn() {
		return mColumn;
	}
}
