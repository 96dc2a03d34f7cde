package com.sapportals.htmlb.event;

/**
 * Stand-in for the HTMLB event: the handler the form named.
 */
public class Event {

	private final String mAction;

	public Event(String aAction) {
		mAction = aAction;
	}

	public String getAction() {
		return mAction;
	}
}
