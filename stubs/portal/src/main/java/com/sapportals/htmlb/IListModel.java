package com.sapportals.htmlb;

import java.util.List;

/**
 * Stand-in for the HTMLB list model.
 */
public interface IListModel {

	void setSingleSelection(boolean aSingle);

	void addItem(String aKey, String aText);

	List getKeys();

	String getTextForKey(String aKey);
}
