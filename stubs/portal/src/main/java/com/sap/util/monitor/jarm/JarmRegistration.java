package com.sap.util.monitor.jarm;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the JARM registry: keeps the listening partners by name.
 */
public class JarmRegistration {

	private static final Map mPartners = new LinkedHashMap();

	public static synchronized boolean registerPartner(String aName, IJarmListener aListener) {
		return mPartners.put(aName, aListener) == null;
	}

	public static synchronized boolean deRegisterPartner(String aName) {
		return mPartners.remove(aName) != null;
	}

	public static synchronized IJarmListener[] getPartners() {
		Collection aValues = mPartners.values();
		return (IJarmListener[]) aValues.toArray(new IJarmListener[aValues.size()]);
	}
}
