/*
 * Exposes native enter and exit hooks that mark the start and end of a class or method context,
 * plus a small main that exercises them. Every wrapper forwards to the native pair, which needs
 * the "sherlok" library loaded by the static block.
 */
package com.sap.portals.runtime.profiler;

public class SherlokAts {
	
	static {
		// A load failure is only printed, so the class still initialises, but any later native
		// call then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("sherlok");
		} catch(java.lang.UnsatisfiedLinkError e) {
			e.printStackTrace(System.out);
		}
	}

	public static native void enterContext(String aClass, String aMethod);
	public static native long exitContext(String aClass, String aMethod);

	public static void main(String[] args) {
		// do some work while the profiler is running
		int k = 0;
		System.out.println("To have a test result, enter the following parameter:");
		System.out.println("-Xrunsherlok:ProfileMode=jarm,ProfileStart=yes,Tracer=dump,ProfilePackages=.,Timer=hpc,ProfileMemory=on");
	    System.out.println("Entering test");
	    enterMethod("SherlokAts", "test");
	    for (int i = 0; i < 1000000; i++) k = i;
	    String aText = "";
	    for (int i = 0; i < 200; i++) {
        aText += "a";
      }
	    long aTime = exitMethod("SherlokAts", "test");
	    System.out.println("Exit test: " + aTime);
	    System.out.println("Wait for analysis");

		// Keeps the JVM alive for two minutes so the profiler has time to analyse before exit.
		try {
			Thread.sleep(120 * 1000);
		} catch (Exception ex) { }
	}

  /**
   * Constructors are tracked with a null method name.
   */
  public static void enterConstructor(String aClass) {
    enterContext(aClass, null);
  }

  public static long exitConstructor(String aClass) {
    return(exitContext(aClass, null));
  }

  public static void enterMethod(String aClass,String aMethod) {
    enterContext(aClass, aMethod);
  }

  public static long exitMethod(String aClass,String aMethod) {
    return(exitContext(aClass,aMethod));
  }
}
