/*
 * Bridges JARM request and component callbacks into the native profiler. One listener instance is
 * created lazily and registered or deregistered under the partner name "Sherlok". After that, each
 * start callback opens a native context and each end callback closes it. Requests pass their name
 * with a null method, while components pass both name and method.
 */
package com.sap.portals.runtime.profiler;

import com.sap.util.monitor.jarm.IJarmListener;
import com.sap.util.monitor.jarm.IMonitor;
import com.sap.util.monitor.jarm.JarmRegistration;

public class SherlokJarm implements IJarmListener {
  private static SherlokJarm  mListener = null;

  public static native void enterContext(String aClass, String aMethod);
  public static native long exitContext(String aClass, String aMethod);

  public static boolean register(boolean aActivate) {

    if (mListener == null) {
      mListener = new SherlokJarm();
    }
    if (aActivate) {
      return(JarmRegistration.registerPartner("Sherlok", mListener));
    } else {
      return(JarmRegistration.deRegisterPartner("Sherlok"));
    }
  }

  /**
   * Signal the start of a request in JarmListener.
   *
   */
  public Object startRequest(IMonitor aMonitor,
                    String aName,
                    int aType) {

    enterContext(aName, null);
    return(null);
  }

  /**
   * The time returned by exitContext is discarded, and both end callbacks return null.
   */
  public Object endRequest(Object aRequest,
                  String aName) {

    exitContext(aName, null);
    return(null);
  }

  public void startComponent(Object aRequest,
                    String aName,
                    String aMethod) {

    enterContext(aName, aMethod);
  }

  public Object endComponent(Object aRequest,
                  String aName,
                  String aMethod,
                  boolean aFailed) {

    exitContext(aName, aMethod);
    return(null);
  }
}
