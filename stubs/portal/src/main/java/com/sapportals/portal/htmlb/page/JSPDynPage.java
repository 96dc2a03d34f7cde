package com.sapportals.portal.htmlb.page;

import com.sapportals.htmlb.page.DynPage;

/**
 * Stand-in for the portal's JSP page: names the JSP shown after doProcessBeforeOutput.
 */
public abstract class JSPDynPage extends DynPage {

	private String mJspName;

	public void setJspName(String aName) {
		mJspName = aName;
	}

	public String getJspName() {
		return mJspName;
	}
}
