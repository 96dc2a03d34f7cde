package com.sap.util.monitor.jarm;

/**
 * Stand-in for the JARM monitor handed to a listener.
 */
public interface IMonitor {
}
