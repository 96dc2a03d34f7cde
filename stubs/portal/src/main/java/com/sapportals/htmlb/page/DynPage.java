package com.sapportals.htmlb.page;

import com.sapportals.htmlb.Component;

/**
 * Stand-in for the HTMLB page: the request and the components the form posted, and the steps
 * the page processor runs.
 */
public abstract class DynPage {

	private Object mRequest;
	private Component[] mComponents = new Component[0];

	public void setRequest(Object aRequest, Component[] aComponents) {
		mRequest = aRequest;
		mComponents = aComponents;
	}

	public Object getRequest() {
		return mRequest;
	}

	public Component[] getComponents() {
		return mComponents;
	}

	public Component getComponentByName(String aId) {
		for (int i = 0; i < mComponents.length; i++) {
			if (mComponents[i].getId().equals(aId)) {
				return mComponents[i];
			}
		}
		return null;
	}

	public abstract void doInitialization();

	public abstract void doProcessAfterInput();

	public abstract void doProcessBeforeOutput();
}
