package com.sapportals.htmlb.table;

import com.sapportals.htmlb.enum_.TableColumnType;
import com.sapportals.htmlb.type.AbstractDataType;

/**
 * Stand-in for the HTMLB table column: its title, type and click handler names.
 */
public class TableColumn {

	private final TableViewModel mModel;
	private final int mIndex;
	private Object mTitle;
	private TableColumnType mType;
	private String mOnItemClick;
	private String mOnCellClick;

	public TableColumn(TableViewModel aModel, int aIndex) {
		mModel = aModel;
		mIndex = aIndex;
	}

	void setTitle(Object aTitle) {
		mTitle = aTitle;
	}

	public String getTitle() {
		return String.valueOf(mTitle);
	}

	public void setType(TableColumnType aType) {
		mType = aType;
	}

	public TableColumnType getType() {
		return mType;
	}

	public void setOnItemClick(String aHandler) {
		mOnItemClick = aHandler;
	}

	public void setOnCellClick(String aHandler) {
		mOnCellClick = aHandler;
	}

	public String getOnCellClick() {
		return mOnCellClick;
	}

	public AbstractDataType getValueAt(int aRow) {
		return mModel.getValueAt(aRow, mIndex);
	}
}
