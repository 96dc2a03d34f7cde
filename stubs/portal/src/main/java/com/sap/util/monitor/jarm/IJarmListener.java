package com.sap.util.monitor.jarm;

/**
 * Stand-in for the JARM listener: told of each request and component call.
 */
public interface IJarmListener {

	Object startRequest(IMonitor aMonitor, String aName, int aType);

	Object endRequest(Object aRequest, String aName);

	void startComponent(Object aRequest, String aName, String aMethod);

	Object endComponent(Object aRequest, String aName, String aMethod, boolean aFailed);
}
