package com.sapportals.portal.prt.component;

/**
 * Stand-in for the portal's IPortalComponentContext: values by name.
 */
public interface IPortalComponentContext {

	Object getValue(String aName);

	void putValue(String aName, Object aValue);
}
