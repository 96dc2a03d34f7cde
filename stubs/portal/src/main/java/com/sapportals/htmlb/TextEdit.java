package com.sapportals.htmlb;

/**
 * Stand-in for the HTMLB text edit: the text the form posted.
 */
public class TextEdit extends Component {

	public TextEdit(String aId, String aValue) {
		super(aId, aValue);
	}

	public String getText() {
		return mValue;
	}
}
