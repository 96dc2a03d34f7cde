package com.sapportals.htmlb.event;

/**
 * Stand-in for the HTMLB table navigation event: pageUp, pageDown, top or bottom, and the first
 * row shown after it.
 */
public class TableNavigationEvent extends Event {

	private final String mType;
	private final int mFirstVisibleRowAfter;

	public TableNavigationEvent(String aAction, String aType, int aFirstVisibleRowAfter) {
		super(aAction);
		mType = aType;
		mFirstVisibleRowAfter = aFirstVisibleRowAfter;
	}

	public String getNavigationType() {
		return mType;
	}

	public int getFirstVisibleRowAfter() {
		return mFirstVisibleRowAfter;
	}
}
