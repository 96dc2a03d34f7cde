package com.sapportals.htmlb;

/**
 * Stand-in for the HTMLB DropdownListBox: the key the form posted.
 */
public class DropdownListBox extends Component {

	public DropdownListBox(String aId, String aValue) {
		super(aId, aValue);
	}

	public String getSelection() {
		return mValue;
	}
}
