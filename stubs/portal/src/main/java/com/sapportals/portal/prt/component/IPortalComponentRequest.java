package com.sapportals.portal.prt.component;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the portal component request.
 */
public interface IPortalComponentRequest {

	/**
	 * Only four of the many methods of the portal's component request are declared here.
	 */
	HttpServletRequest getServletRequest();

	IPortalComponentContext getComponentContext();

	IPortalComponentSession getComponentSession();

	String getWebResourcePath();
}
