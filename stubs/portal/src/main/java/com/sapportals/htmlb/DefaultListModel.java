package com.sapportals.htmlb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the HTMLB list model: keys in order, each with its text.
 */
public class DefaultListModel implements IListModel {

	private final List mKeys = new ArrayList();
	private final Map mTexts = new HashMap();
	private boolean mSingleSelection;

	public void setSingleSelection(boolean aSingle) {
		mSingleSelection = aSingle;
	}

	public void addItem(String aKey, String aText) {
		mKeys.add(aKey);
		mTexts.put(aKey, aText);
	}

	public List getKeys() {
		return mKeys;
	}

	public String getTextForKey(String aKey) {
		return (String) mTexts.get(aKey);
	}
}
