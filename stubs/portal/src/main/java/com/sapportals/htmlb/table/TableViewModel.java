package com.sapportals.htmlb.table;

import com.sapportals.htmlb.type.AbstractDataType;

/**
 * Stand-in for the HTMLB table model; rows and columns count from 1.
 */
public interface TableViewModel {

	int getRowCount();

	int getColumnCount();

	TableColumn getColumnAt(int aColumn);

	AbstractDataType getValueAt(int aRow, int aColumn);
}
