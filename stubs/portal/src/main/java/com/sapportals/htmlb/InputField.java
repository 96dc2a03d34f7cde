package com.sapportals.htmlb;

/**
 * Stand-in for the HTMLB input field. A value that is no whole number reads as 0.
 */
public class InputField extends Component {

	public InputField(String aId, String aValue) {
		super(aId, aValue);
	}

	public String getString() {
		return mValue;
	}

	public Integer getInteger() {
		try {
			return Integer.valueOf(mValue.trim());
		} catch (NumberFormatException e) {
			return Integer.valueOf(0);
		}
	}
}
