package com.sapportals.htmlb;

/**
 * Stand-in for the HTMLB component: an id and the value the form posted for it.
 */
public class Component {

	protected String mId;
	protected String mValue;

	public Component(String aId, String aValue) {
		mId = aId;
		mValue = aValue;
	}

	public String getId() {
		return mId;
	}
}
