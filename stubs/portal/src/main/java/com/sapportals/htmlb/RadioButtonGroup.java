package com.sapportals.htmlb;

/**
 * Stand-in for the HTMLB RadioButtonGroup: the key the form posted.
 */
public class RadioButtonGroup extends Component {

	public RadioButtonGroup(String aId, String aValue) {
		super(aId, aValue);
	}

	public String getSelection() {
		return mValue;
	}
}
