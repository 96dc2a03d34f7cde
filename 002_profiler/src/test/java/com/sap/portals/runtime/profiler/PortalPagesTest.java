/*
 * Drives the Monitor and Viewer components in two ways: over HTTP against a PortalRuntime started
 * on a free port from ../src/main/webapp, and directly through DynPage objects whose request is a
 * proxy over a map. Each test instance has its own HttpClient with a cookie store, so one instance
 * is one portal session, and a new instance starts a fresh one. first() and label() pull values
 * out of the returned HTML with regular expressions. Tests share the profiling engine through
 * SherlokTable's static calls and share files in the working folder (.scp scan passes,
 * sherlok.log), which they put back or delete themselves.
 */
package com.sap.portals.runtime.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sapportals.htmlb.Component;
import com.sapportals.htmlb.DropdownListBox;
import com.sapportals.htmlb.event.TableCellClickEvent;
import com.sapportals.htmlb.page.DynPage;
import com.sapportals.portal.prt.component.IPortalComponentContext;
import com.sapportals.portal.prt.component.IPortalComponentRequest;
import com.sapportals.portal.prt.component.IPortalComponentSession;
import com.sapportals.portal.prt.runtime.PortalRuntime;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Monitor and Viewer pages as the portal stand-in serves them to a browser.
 */
public class PortalPagesTest {

	/**
	 * Set by startPortal; every URL in page() is built from it.
	 */
	private static int mPort;
	/**
	 * The cookie store keeps the session cookie between page() calls of this instance, so events
	 * in one test act on the state left by its earlier requests.
	 */
	private final HttpClient mClient = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeClass
	public static void startPortal() throws Exception {
		mPort = PortalRuntime.start(0, new File("../src/main/webapp"));
	}

	/** Posts the fields (name, value, ...) to the component, or gets it with the query when none. */
	private String page(String aComponent, String... aFields) throws Exception {
		StringBuilder aBody = new StringBuilder();
		// Fields come as name, value pairs; i + 1 < length drops a trailing name that has no
		// value.
		for (int i = 0; i + 1 < aFields.length; i += 2) {
			// The separator goes only between pairs, giving for example "event=onExecuteGC" for a
			// single pair.
			aBody.append(aBody.length() > 0 ? "&" : "").append(URLEncoder.encode(aFields[i], StandardCharsets.UTF_8))
				.append('=').append(URLEncoder.encode(aFields[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest.Builder aRequest = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + mPort + "/portal/" + aComponent));
		// With no fields the request is a GET, so aComponent may carry a query string such as
		// "Monitor?gc".
		if (aFields.length > 0) {
			aRequest.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(aBody.toString()));
		}
		HttpResponse<String> aResponse = mClient.send(aRequest.build(), HttpResponse.BodyHandlers.ofString());
		// The page body is the assertion message, so a failing status shows what the server
		// returned.
		assertEquals(aResponse.body(), 200, aResponse.statusCode());
		return aResponse.body();
	}

	/**
	 * Returns group 1 of the first match and fails the test when nothing matches.
	 */
	private static String first(String aRegex, String aText) {
		Matcher aMatcher = Pattern.compile(aRegex).matcher(aText);
		assertTrue(aRegex, aMatcher.find());
		return aMatcher.group(1);
	}

	private static String label(String aId, String aPage) {
		// Matches a button by its id, with name "event" and any word-character value, and returns
		// the text before the next tag, which is its label.
		return first("id=\"" + aId + "\" name=\"event\" value=\"\\w+\">([^<]*)<", aPage);
	}

	private static void deleteScanPasses() {
		// Scan-pass files in the working folder are removed before and after, so the dropdown
		// later lists only files this test made.
		for (File aFile : new File(".").listFiles((aDir, aName) -> aName.endsWith(".scp"))) {
			aFile.delete();
		}
	}

	@Test
	public void monitorOpensAndPicksAScanPassFile() throws Exception {
		deleteScanPasses();
		try {
			String aPage = page("Monitor");
			// A fresh page selects the memory view, and the file list starts with an empty option.
			assertTrue(aPage.contains("value=\"aKeySelectMemory\" checked"));
			assertTrue(aPage.contains("<option value=\"\"></option>"));
			// Choosing the empty option reports that no scan pass is found.
			aPage = page("Monitor", "DropdownListBox:aFileList", "", "event", "onSelectFile");
			assertTrue(aPage.contains("<p id=\"fileInfo\">Scan pass : not found</p>"));
			page("Monitor", "event", "onExecuteGC");
			page("Monitor", "event", "onExecuteGC");

			// A new instance has a new cookie store and so a new session, whose page lists the
			// scan-pass files made by the two GC events above.
			PortalPagesTest aNewSession = new PortalPagesTest();
			Matcher aOptions = Pattern.compile("<option value=\"([^\"]+\\.scp)\"").matcher(aNewSession.page("Monitor"));
			assertTrue(aOptions.find());
			String aFirst = aOptions.group(1);
			assertTrue(aOptions.find());
			String aName = aOptions.group(1);
			// The test expects two distinct .scp options and selects the second one.
			assertTrue(!aFirst.equals(aName));
			aPage = aNewSession.page("Monitor", "DropdownListBox:aFileList", aName, "event", "onSelectFile");
			// The info line gives the file name, its size in bytes and a timestamp in the form
			// yyyy-MM-dd HH:mm:ss.
			assertTrue(Pattern.compile("Scan pass " + Pattern.quote(aName) + ": " + new File(aName).length()
				+ " bytes of \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d</p>").matcher(aPage).find());
			assertTrue(aPage.contains("<option value=\"" + aName + "\" selected"));
			// The scan pass must hold a line for java.lang.String with two positive counts.
			assertTrue(java.nio.file.Files.readAllLines(new File(aName).toPath()).stream()
				.anyMatch(aLine -> aLine.matches("java\\.lang\\.String,[1-9][0-9]*,[1-9][0-9]*")));
		} finally {
			deleteScanPasses();
		}
	}

	@Test
	public void toggleLabelsFollowTheEngine() throws Exception {
		page("Monitor");
		String[][] aToggles = { { "aBtnToggleMonitor", "onToggleMonitor", "Start", "Stop" },
			{ "aBtnToggleLogger", "onToggleLogger", "Create sherlok.log", "Save sherlok.log" },
			{ "aBtnToggleDebug", "onToggleDebug", "Start Tracing", "Stop Tracing" },
			{ "aBtnToggleJarm", "onToggleJarm", "Enable JARM", "Disable JARM" } };
		for (int i = 0; i < aToggles.length; i++) {
			// Puts each feature in its stopped state first: "onToggleMonitor".substring(8) gives
			// "monitor", Debug becomes "trace", and the JARM row, whose off label starts with E,
			// sends "stop jarm". After that the first toggle always shows the stop-side label.
			SherlokTable.jniCommand(aToggles[i][2].startsWith("E") ? "stop jarm" : "stop " + aToggles[i][1].substring(8).toLowerCase().replace("debug", "trace"));
			// The first toggle switches the label to column 3 and the second switches it back to
			// column 2, leaving the feature off.
			assertEquals(aToggles[i][3], label(aToggles[i][0], page("Monitor", "event", aToggles[i][1])));
			assertEquals(aToggles[i][2], label(aToggles[i][0], page("Monitor", "event", aToggles[i][1])));
		}
		// Creating and then saving the log leaves sherlok.log in the working folder.
		new File("sherlok.log").delete();
	}

	@Test
	public void commandsRunFromButtonsBoxAndQuery() throws Exception {
		page("Monitor");
		page("Monitor", "event", "onReset");
		page("Monitor", "event", "onExecuteGC");
		// A command can also come as the query string; the next calls use the command box and an
		// encoded "stop monitor".
		page("Monitor?gc");
		// Starting the monitor through the command box turns its button label to Stop.
		String aPage = page("Monitor", "TextEdit:COMMAND_TXT", "start monitor", "event", "onExecuteCmd");
		assertEquals("Stop", label("aBtnToggleMonitor", aPage));
		page("Monitor?stop%20monitor");
		// The anchored filter limits the memory view to java.lang.String alone, so detail 1/1
		// below is that class's history.
		page("Monitor", "InputField:aTxtFilter", "^java\\.lang\\.String$", "RadioButtonGroup:aRadioGrpSelect", "aKeySelectMemory");
		page("Monitor", "event", "onTabResult");
		aPage = page("Monitor", "event", "onDetailSelect/1/1");
		assertTrue(aPage.contains("Table of Memory History: "));
		assertTrue(aPage.contains("<td align=\"right\">2</td>"));
		// "stop monitor" from the query string took effect, so the label is back to Start.
		assertEquals("Start", label("aBtnToggleMonitor", page("Monitor", "event", "onTabSelect")));
	}

	@Test
	public void resultShowsTheChosenViewSortedAndPaged() throws Exception {
		page("Monitor");
		// Minimums of 0 and the filter "." let every method through.
		String aPage = page("Monitor", "RadioButtonGroup:aRadioGrpSelect", "aKeySelectMethods", "InputField:aTxtMinCpuTime", "0",
			"InputField:aTxtMinElapsed", "0", "InputField:aTxtMinCalls", "0", "InputField:aTxtFilter", ".", "event", "onTabResult");
		assertTrue(aPage.contains("<caption><b>Methods</b>"));
		page("Monitor", "event", "onTabSelect");
		page("Monitor", "RadioButtonGroup:aRadioGrpSelect", "aKeySelectMemory", "InputField:aTxtMinCurrSize", "1", "event", "onTabResult");
		// Sorting on column 2; the loop checks that the first ten counts in that column never
		// increase.
		aPage = page("Monitor", "event", "onHeaderClick/2");
		Matcher aCounts = Pattern.compile("value=\"onDetailSelect/\\d+/2\">(\\d+)<").matcher(aPage);
		long aLast = Long.MAX_VALUE;
		for (int i = 0; i < 10; i++) {
			assertTrue(aCounts.find());
			assertTrue(Long.parseLong(aCounts.group(1)) <= aLast);
			aLast = Long.parseLong(aCounts.group(1));
		}
		String aTop = first("onDetailSelect/1/1\">([^<]*)<", aPage);
		// Paging down changes the top row, and a page-up link to row 1 appears.
		aPage = page("Monitor", "event", "onNavigateMain/pageDown/11");
		assertTrue(!aTop.equals(first("onDetailSelect/1/1\">([^<]*)<", aPage)));
		assertTrue(aPage.contains("onNavigateMain/pageUp/1\">"));
		// The bottom link's row number is read from the page; going back to the top shows the same
		// first row, so the sort is kept in the session.
		page("Monitor", "event", "onNavigateMain/bottom/" + first("onNavigateMain/bottom/(\\d+)", aPage));
		aPage = page("Monitor", "event", "onNavigateMain/top/1");
		assertEquals(aTop, first("onDetailSelect/1/1\">([^<]*)<", aPage));
	}

	@Test
	public void jarmReportsRequestsAndComponentCalls() throws Exception {
		page("Monitor");
		// JARM is stopped first so the toggle surely starts it, and the GC event is then recorded
		// as a request and a component call.
		SherlokTable.jniCommand("stop jarm");
		page("Monitor", "event", "onToggleJarm");
		page("Monitor", "event", "onExecuteGC");
		String aPage = page("Monitor", "RadioButtonGroup:aRadioGrpSelect", "aKeySelectMethods", "InputField:aTxtMinCpuTime", "0",
			"InputField:aTxtMinElapsed", "0", "InputField:aTxtMinCalls", "1", "InputField:aTxtFilter", "Monitor", "event", "onTabResult");
		// JARM is toggled off before the asserts, so it is left off even when they fail.
		page("Monitor", "event", "onToggleJarm");
		assertTrue(aPage.contains("<td>Monitor</td><td>onExecuteGC</td>"));
		// The request row names the URL path; "<init>" appears escaped as &lt;init>.
		assertTrue(aPage.contains("<td>/portal/Monitor</td><td>&lt;init></td>"));
	}

	@Test
	public void viewerFiltersSortsPagesAndSteps() throws Exception {
		String aPage = page("Viewer");
		assertTrue(aPage.contains("<caption><b>Table of Memory Usage</b>"));
		// The filter keeps only java.lang classes, sorted on column 3.
		aPage = page("Viewer", "InputField:aTxtFilter", "^java\\.lang\\.", "event", "onHeaderClick/3");
		assertTrue(first("onDetailSelect/1/1\">([^<]*)<", aPage).startsWith("java.lang."));
		aPage = page("Viewer", "event", "onNavigateMain/pageDown/11");
		assertTrue(aPage.contains("onNavigateMain/top/1\">"));
		aPage = page("Viewer", "event", "onDetailSelect/1/2");
		assertTrue(aPage.contains("<caption><b>Methods: "));
		page("Viewer", "event", "onReset");
		// After onReset, the next step shows the memory usage table again and the monitor is
		// running.
		aPage = page("Viewer", "event", "onNextStep");
		assertTrue(aPage.contains("<caption><b>Table of Memory Usage</b>"));
		assertTrue(SherlokTable.jniStatus(MonitorState.STATUS_MONITOR));
		// Logging is stopped and its file deleted so later tests start without them.
		SherlokTable.jniCommand("stop log");
		new File("sherlok.log").delete();
	}

	/** A page of the component for a user of its own, whose context and session are one map. */
	private static DynPage page(DynPage aPage, Map aValues, Component... aComponents) {
		// The proxy implements request, context and session at once: getValue and putValue go to
		// aValues, getWebResourcePath gives "/", and every other call returns the proxy itself, so
		// context and session values all land in the one map.
		aPage.setRequest(Proxy.newProxyInstance(PortalPagesTest.class.getClassLoader(), new Class[] { IPortalComponentRequest.class,
			IPortalComponentContext.class, IPortalComponentSession.class }, (aProxy, aMethod, aArgs) ->
				aMethod.getName().equals("getValue") ? aValues.get(aArgs[0]) : aMethod.getName().equals("putValue")
					? aValues.put(aArgs[0], aArgs[1]) : aMethod.getName().equals("getWebResourcePath") ? "/" : aProxy), aComponents);
		return aPage;
	}

	@Test
	public void twoUsersAtOnceKeepTheirOwnState() {
		// No portal runs here, so the engine table is initialized directly.
		SherlokTable.initialize();
		Monitor aMonitor = new Monitor();
		Map aUserA = new HashMap(), aUserB = new HashMap();
		// Only user A's page has a file dropdown, holding a.scp.
		Monitor.MyDynPage aPageA = (Monitor.MyDynPage) page(aMonitor.getPage(), aUserA, new DropdownListBox("aFileList", "a.scp"));
		DynPage aPageB = page(aMonitor.getPage(), aUserB);
		aPageA.doProcessAfterInput();
		aPageB.doProcessAfterInput();
		// Selecting the file changes only A's MonitorState; B keeps default.scp.
		aPageA.onSelectFile(null);
		assertEquals("a.scp", ((MonitorState) aUserA.get("MonitorState")).getSelectedFile());
		assertEquals("default.scp", ((MonitorState) aUserB.get("MonitorState")).getSelectedFile());

		Viewer aViewer = new Viewer();
		// The Viewer page for A uses A's map, so it works on the same MonitorState as A's Monitor
		// page.
		Viewer.MyDynPage aPageC = (Viewer.MyDynPage) page(aViewer.getPage(), aUserA);
		aPageC.doInitialization();
		page(aViewer.getPage(), aUserB).doProcessAfterInput();
		// The event counts rows and columns from 1, so it selects row index 0, whose info must
		// then be the detail model's info.
		aPageC.onDetailSelect(new TableCellClickEvent("onDetailSelect", 1, 1));
		MonitorState aState = (MonitorState) aUserA.get("MonitorState");
		String aInfo = ((SherlokTable) aState.getMainModel()).getDetailInfo(0);
		assertTrue(aInfo.length() > 0);
		assertEquals(aInfo, ((SherlokTable) aState.getDetailModel()).getDetailInfo());
	}
}
