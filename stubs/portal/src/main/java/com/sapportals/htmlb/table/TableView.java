package com.sapportals.htmlb.table;

import com.sapportals.htmlb.enum_.CellHAlign;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the HTMLB table view: the model's columns with an alignment each.
 */
public class TableView {

	private final TableViewModel mModel;
	private final Map mAlignments = new HashMap();

	public TableView(TableViewModel aModel) {
		mModel = aModel;
	}

	public Vector getColumns() {
		Vector aColumns = new Vector();
		for (int i = 1; i <= mModel.getColumnCount(); i++) {
			aColumns.add(mModel.getColumnAt(i));
		}
		return aColumns;
	}

	public int getRowCount() {
		return mModel.getRowCount();
	}

	public void setColumnHAlignment(int aColumn, CellHAlign aAlign) {
		mAlignments.put(Integer.valueOf(aColumn), aAlign);
	}

	public CellHAlign getColumnHAlignment(int aColumn) {
		return (CellHAlign) mAlignments.get(Integer.valueOf(aColumn));
	}
}
