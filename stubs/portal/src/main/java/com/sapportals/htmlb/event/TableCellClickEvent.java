package com.sapportals.htmlb.event;

/**
 * Stand-in for the HTMLB cell click event: the 1-based visible row and column clicked.
 */
public class TableCellClickEvent extends Event {

	private final int mRow;
	private final int mColumn;

	public TableCellClickEvent(String aAction, int aRow, int aColumn) {
		super(aAction);
		mRow = aRow;
		mColumn = aColumn;
	}

	public int getVisibleRowIndex() {
		return mRow;
	}

	public int getVisibleColIndex() {
		return mColumn;
	}
}
