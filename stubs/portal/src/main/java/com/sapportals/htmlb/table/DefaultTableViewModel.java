package com.sapportals.htmlb.table;

import com.sapportals.htmlb.type.AbstractDataType;

/**
 * Stand-in for the HTMLB table model: keeps the data vector and the column titles. Rows and
 * columns count from 1. A column keeps its type and handlers while the column count stays.
 */
public class DefaultTableViewModel implements TableViewModel {

	private Object[][] mData = new Object[0][];
	private TableColumn[] mColumns = new TableColumn[0];

	public void setDataVector(Object[][] aData, Object[] aTitles, boolean aKeepColumns) {
		mData = aData;
		if (!aKeepColumns || mColumns.length != aTitles.length) {
			mColumns = new TableColumn[aTitles.length];
		}
		for (int i = 0; i < aTitles.length; i++) {
			if (mColumns[i] == null) {
				mColumns[i] = new TableColumn(this, i + 1);
			}
			mColumns[i].setTitle(aTitles[i]);
		}
	}

	public int getRowCount() {
		return mData.length;
	}

	public int getColumnCount() {
		return mColumns.length;
	}

	public TableColumn getColumnAt(int aColumn) {
		return mColumns[aColumn - 1];
	}

	public AbstractDataType getValueAt(int aRow, int aColumn) {
		return new AbstractDataType(mData[aRow - 1][aColumn - 1]);
	}

	public AbstractDataType getValueAt(int aRow, String aTitle) {
		for (int i = 0; i < mColumns.length; i++) {
			if (mColumns[i].getTitle().equals(aTitle)) {
				return getValueAt(aRow, i + 1);
			}
		}
		return null;
	}
}
