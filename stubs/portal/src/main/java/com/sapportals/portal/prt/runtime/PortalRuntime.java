package com.sapportals.portal.prt.runtime;

import com.sap.util.monitor.jarm.IJarmListener;
import com.sap.util.monitor.jarm.JarmRegistration;
import com.sapportals.htmlb.Component;
import com.sapportals.htmlb.DropdownListBox;
import com.sapportals.htmlb.InputField;
import com.sapportals.htmlb.RadioButtonGroup;
import com.sapportals.htmlb.TextEdit;
import com.sapportals.htmlb.event.Event;
import com.sapportals.htmlb.event.TableCellClickEvent;
import com.sapportals.htmlb.event.TableHeaderClickEvent;
import com.sapportals.htmlb.event.TableNavigationEvent;
import com.sapportals.htmlb.page.DynPage;
import com.sapportals.portal.htmlb.page.JSPDynPage;
import com.sapportals.portal.htmlb.page.PageProcessorComponent;
import com.sapportals.portal.prt.component.IPortalComponentContext;
import com.sapportals.portal.prt.component.IPortalComponentRequest;
import com.sapportals.portal.prt.component.IPortalComponentSession;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the portal runtime: serves, on 127.0.0.1 with embedded Tomcat, the components that
 * the application descriptor (PORTAL-INF/portalapp.xml of the web folder) names, at
 * /portal/NAME. A page runs as the page processor runs it: doInitialization on a session's first
 * request, else doProcessAfterInput and the handler that the form's "event" field names, then
 * doProcessBeforeOutput and the page's JSP. Form fields are named TYPE:ID, and the event value is
 * HANDLER, HANDLER/COLUMN (header click), HANDLER/ROW/COLUMN (cell click) or
 * HANDLER/TYPE/FIRST-ROW-AFTER (navigation). Requests and component calls go to the JARM partners.
 */
public class PortalRuntime extends HttpServlet {

	private final Map mComponents = new HashMap();

	PortalRuntime(File aWebFolder) throws Exception {
		NodeList aList = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new File(aWebFolder, "PORTAL-INF/portalapp.xml")).getElementsByTagName("component");
		for (int i = 0; i < aList.getLength(); i++) {
			Element aComponent = (Element) aList.item(i);
			NodeList aProperties = aComponent.getElementsByTagName("property");
			for (int j = 0; j < aProperties.getLength(); j++) {
				Element aProperty = (Element) aProperties.item(j);
				if ("ClassName".equals(aProperty.getAttribute("name"))) {
					// Only the ClassName property of each component is read here, and one instance
					// is made at once; the portal runtime also uses the descriptor's other
					// component and application properties.
					mComponents.put(aComponent.getAttribute("name"),
						Class.forName(aProperty.getAttribute("value")).getDeclaredConstructor().newInstance());
				}
			}
		}
	}

	/**
	 * Starts the server on 127.0.0.1 and the given port (0: a free one) and returns the port.
	 */
	public static int start(int aPort, File aWebFolder) throws Exception {
		Tomcat aTomcat = new Tomcat();
		aTomcat.setBaseDir(Files.createTempDirectory("portal").toString());
		aTomcat.setPort(aPort);
		aTomcat.getConnector().setProperty("address", "127.0.0.1");
		Context aContext = aTomcat.addWebapp("", aWebFolder.getAbsolutePath());
		((StandardJarScanner) aContext.getJarScanner()).setScanClassPath(false);
		aContext.setParentClassLoader(PortalRuntime.class.getClassLoader());
		Tomcat.addServlet(aContext, "portal", new PortalRuntime(aWebFolder));
		aContext.addServletMappingDecoded("/portal/*", "portal");
		aTomcat.start();
		return aTomcat.getConnector().getLocalPort();
	}

	/**
	 * Arguments: the web folder (default 002_profiler/src/main/webapp) and the port (default 8080).
	 */
	public static void main(String[] args) throws Exception {
		File aFolder = new File(args.length > 0 ? args[0] : "002_profiler/src/main/webapp");
		int aPort = start(args.length > 1 ? Integer.parseInt(args[1]) : 8080, aFolder);
		System.out.println("Monitor: http://127.0.0.1:" + aPort + "/portal/Monitor");
		System.out.println("Viewer:  http://127.0.0.1:" + aPort + "/portal/Viewer");
	}

	protected void service(HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws ServletException, IOException {
		String aName = aRequest.getPathInfo() == null ? "" : aRequest.getPathInfo().substring(1);
		PageProcessorComponent aComponent = (PageProcessorComponent) mComponents.get(aName);
		if (aComponent == null) {
			aResponse.sendError(HttpServletResponse.SC_NOT_FOUND, aName);
			return;
		}
		aResponse.setContentType("text/html;charset=UTF-8");
		IJarmListener[] aPartners = JarmRegistration.getPartners();
		Object[] aHandles = new Object[aPartners.length];
		for (int i = 0; i < aPartners.length; i++) {
			aHandles[i] = aPartners[i].startRequest(null, aRequest.getRequestURI(), 0);
		}
		try {
			HttpSession aSession = aRequest.getSession();
			JSPDynPage aPage = (JSPDynPage) aComponent.getPage();
			aPage.setRequest(new Request(aRequest, aName), getComponents(aRequest));
			if (aSession.getAttribute("initialized:" + aName) == null) {
				aSession.setAttribute("initialized:" + aName, Boolean.TRUE);
				run(aName, aPage, "doInitialization", null);
			} else {
				run(aName, aPage, "doProcessAfterInput", null);
				String aEvent = aRequest.getParameter("event");
				if (aEvent != null) {
					String[] aParts = aEvent.split("/");
					run(aName, aPage, aParts[0], getEvent(aParts));
				}
			}
			run(aName, aPage, "doProcessBeforeOutput", null);
			aRequest.getRequestDispatcher("/PORTAL-INF/jsp/" + aPage.getJspName()).include(aRequest, aResponse);
		} finally {
			for (int i = 0; i < aPartners.length; i++) {
				aPartners[i].endRequest(aHandles[i], aRequest.getRequestURI());
			}
		}
	}

	/**
	 * Runs one step or handler of the page as a component call of the JARM partners.
	 */
	private void run(String aName, DynPage aPage, String aMethod, Event aEvent) throws ServletException {
		IJarmListener[] aPartners = JarmRegistration.getPartners();
		boolean aFailed = true;
		for (int i = 0; i < aPartners.length; i++) {
			aPartners[i].startComponent(null, aName, aMethod);
		}
		try {
			if (aEvent == null) {
				aPage.getClass().getMethod(aMethod).invoke(aPage);
			} else {
				aPage.getClass().getMethod(aMethod, Event.class).invoke(aPage, aEvent);
			}
			aFailed = false;
		} catch (InvocationTargetException e) {
			throw new ServletException(aMethod, e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ServletException(aMethod, e);
		} finally {
			for (int i = 0; i < aPartners.length; i++) {
				aPartners[i].endComponent(null, aName, aMethod, aFailed);
			}
		}
	}

	private static Event getEvent(String[] aParts) {
		switch (aParts.length) {
			case 1:
				return new Event(aParts[0]);
			case 2:
				return new TableHeaderClickEvent(aParts[0], Integer.parseInt(aParts[1]));
			default:
				if (Character.isDigit(aParts[1].charAt(0))) {
					return new TableCellClickEvent(aParts[0], Integer.parseInt(aParts[1]), Integer.parseInt(aParts[2]));
				}
				return new TableNavigationEvent(aParts[0], aParts[1], Integer.parseInt(aParts[2]));
		}
	}

	private static Component[] getComponents(HttpServletRequest aRequest) {
		List aList = new ArrayList();
		for (Enumeration e = aRequest.getParameterNames(); e.hasMoreElements();) {
			String aField = (String) e.nextElement();
			int aColon = aField.indexOf(':');
			String aId = aField.substring(aColon + 1);
			String aValue = aRequest.getParameter(aField);
			// Only these four control types are rebuilt from the posted fields, and any other
			// field gives no component here, while HTMLB also restores other controls, such as
			// checkboxes, from the request.
			switch (aField.substring(0, aColon + 1)) {
				case "InputField:": aList.add(new InputField(aId, aValue)); break;
				case "RadioButtonGroup:": aList.add(new RadioButtonGroup(aId, aValue)); break;
				case "DropdownListBox:": aList.add(new DropdownListBox(aId, aValue)); break;
				case "TextEdit:": aList.add(new TextEdit(aId, aValue)); break;
			}
		}
		return (Component[]) aList.toArray(new Component[aList.size()]);
	}

	/**
	 * The component request: the component session is the HTTP session, the component context a
	 * part of it kept for this component (one user a session).
	 */
	static class Request implements IPortalComponentRequest {

		private final HttpServletRequest mRequest;
		private final String mComponent;

		Request(HttpServletRequest aRequest, String aComponent) {
			mRequest = aRequest;
			mComponent = aComponent;
		}

		public HttpServletRequest getServletRequest() {
			return mRequest;
		}

		public IPortalComponentContext getComponentContext() {
			return new Values(mRequest.getSession(), "context:" + mComponent + ":");
		}

		public IPortalComponentSession getComponentSession() {
			return new Values(mRequest.getSession(), "");
		}

		public String getWebResourcePath() {
			// Gives only the web app's context path and a slash, while the portal runtime gives a
			// path that names the portal application.
			return mRequest.getContextPath() + "/";
		}
	}

	static class Values implements IPortalComponentContext, IPortalComponentSession {

		private final HttpSession mSession;
		private final String mPrefix;

		Values(HttpSession aSession, String aPrefix) {
			mSession = aSession;
			mPrefix = aPrefix;
		}

		public Object getValue(String aName) {
			return mSession.getAttribute(mPrefix + aName);
		}

		public void putValue(String aName, Object aValue) {
			mSession.setAttribute(mPrefix + aName, aValue);
		}
	}
}
