package com.sapportals.portal.prt.component;

/**
 * Stand-in for the portal's IPortalComponentSession: values by name.
 */
public interface IPortalComponentSession {

	Object getValue(String aName);

	void putValue(String aName, Object aValue);
}
