/*
 * Drives the native profiling engine through SherlokTable's static calls (jniCommand, enterContext
 * and exitContext) and reads the results through MonitorState, which builds the main and detail
 * SherlokTable models from a view, a text filter given as a regular expression and minimum
 * thresholds. The engine is loaded once in load(). Its state carries from test to test: counts, gc
 * history and whether the monitor runs. For that reason each test that times methods starts the
 * monitor itself.
 */
package com.sap.portals.runtime.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The native engine's tables through MonitorState and SherlokTable, as the components use them.
 */
public class SherlokTableTest {

	/**
	 * An empty class whose live instance count the leak and reference tests watch.
	 */
	static class Grown {
	}

	/**
	 * Each Holder points at one Grown, so the references view for Grown names Holder as the
	 * referrer, one reference per Holder.
	 */
	static class Holder {
		Grown mHeld = new Grown();
	}

	@BeforeClass
	public static void load() {
		// Every test calls into the native engine, so the whole class fails here if it cannot be
		// initialized.
		assertTrue(SherlokTable.initialize());
	}

	/**
	 * Both thresholds are "0" so that no row is dropped for short CPU or elapsed time.
	 */
	private static MonitorState state(String aView, String aFilter) {
		MonitorState aState = new MonitorState();
		aState.setMinCpuTime("0");
		aState.setMinElapsed("0");
		aState.setTextFilter(aFilter);
		aState.setOptions(aView);
		return aState;
	}

	@Test
	public void classMemoryCountsLiveInstances() {
		MonitorState aState = state(MonitorState.VIEW_CLASSES_MEMORY, "^java\\.lang\\.String$");
		aState.selectMain(0);
		SherlokTable aTable = (SherlokTable) aState.getMainModel();
		assertEquals(1, aTable.getRowNr());
		assertEquals("java.lang.String", aTable.getRowID(0));
		// getRowID counts rows from 0 and getValueAt from 1: the String row is ID 0 and value row
		// 1. Column 2 is its live instance count.
		assertTrue(Integer.parseInt(aTable.getValueAt(1, 2).getValueAsString()) > 100);
	}

	@Test
	public void gcShowsGrowingAndDeletedClassesWithHistory() {
		// The list keeps the instances reachable, so the gc calls count them instead of freeing
		// them.
		List aKeep = new ArrayList();
		// The reset and first gc give a baseline. The gc after the loop then records the 5000 new
		// Grown instances, which column 4 shows as the change.
		SherlokTable.jniCommand("reset");
		SherlokTable.jniCommand("gc");
		for (int i = 0; i < 5000; i++) {
			aKeep.add(new Grown());
		}
		SherlokTable.jniCommand("gc");
		MonitorState aState = state(MonitorState.VIEW_CLASSES_LEAKS, "Grown");
		aState.selectMain();
		SherlokTable aTable = (SherlokTable) aState.getMainModel();
		assertEquals(1, aTable.getRowNr());
		assertEquals("5000", aTable.getValueAt(1, 4).getValueAsString());

		aState.selectDetail(SherlokTable.TABLE_ID_MEMORY_HISTORY, aTable.getRowID(0));
		SherlokTable aHistory = (SherlokTable) aState.getDetailModel();
		// Two gc calls since the reset give two history rows. Row 2, from the gc after the loop,
		// holds the 5000.
		assertEquals(2, aHistory.getRowNr());
		assertEquals("5000", aHistory.getValueAt(2, 2).getValueAsString());

		// Clearing the list frees the instances, so the next gc lists Grown as deleted with a
		// change of -5000.
		aKeep.clear();
		SherlokTable.jniCommand("gc");
		aState.setOptions(MonitorState.VIEW_CLASSES_DELETED);
		aState.selectMain();
		assertEquals("-5000", aState.getMainModel().getValueAt(1, 4).getValueAsString());
	}

	@Test
	public void referencesNameTheReferringClasses() {
		List aKeep = new ArrayList();
		for (int i = 0; i < 7; i++) {
			aKeep.add(new Holder());
		}
		MonitorState aState = state(MonitorState.VIEW_CLASSES_REF, "Holder$");
		aState.selectMain();
		SherlokTable aMain = (SherlokTable) aState.getMainModel();
		// Column 2 of the main table opens the references detail table.
		assertEquals(SherlokTable.TABLE_ID_CLASSES_REF, aMain.getDetailTableID(2));
		// The detail is selected by the referenced class. Its rows name the referring class and
		// count, here Holder with 7, one per Holder.
		aState.selectDetail(SherlokTable.TABLE_ID_CLASSES_REF, Grown.class.getName());
		SherlokTable aRefs = (SherlokTable) aState.getDetailModel();
		assertEquals(Holder.class.getName(), aRefs.getValueAt(1, 1).getValueAsString());
		assertEquals("7", aRefs.getValueAt(1, 2).getValueAsString());
		// Reading aKeep here keeps the seven Holders reachable until the counts are read.
		assertEquals(7, aKeep.size());
	}

	@Test
	public void methodsAreFilteredAndSorted() throws Exception {
		SherlokTable.jniCommand("stop monitor");
		SherlokTable.enterContext("M.A", "unseen");
		// With the monitor stopped, exitContext measures nothing and returns 0.
		assertEquals(0, SherlokTable.exitContext("M.A", "unseen"));
		SherlokTable.jniCommand("start monitor");
		for (int i = 0; i < 3; i++) {
			SherlokTable.enterContext("M.A", "fast");
			SherlokTable.exitContext("M.A", "fast");
			SherlokTable.enterContext("M.A", "slow");
			Thread.sleep(5);
			// exitContext returns the elapsed time in microseconds: a 5 ms sleep gives at least
			// 5000.
			assertTrue(SherlokTable.exitContext("M.A", "slow") >= 5000);
		}
		SherlokTable.enterContext("M.A", "once");
		SherlokTable.exitContext("M.A", "once");
		MonitorState aState = state(MonitorState.VIEW_METHODS, "^M\\.A\\.");
		// "once" has a single call, so a minimum of 2 leaves only fast and slow.
		aState.setMinCalls("2");
		aState.setOptions(null);
		aState.selectMain();
		// The sort takes effect on the next selectMain. Sorting on column 4 puts slow (3 calls of
		// at least 5 ms each) above fast, and column 3 holds the call count.
		aState.setSortColumn(4);
		aState.selectMain();
		SherlokTable aTable = (SherlokTable) aState.getMainModel();
		assertEquals(2, aTable.getRowNr());
		assertEquals("slow", aTable.getValueAt(1, 2).getValueAsString());
		assertEquals("fast", aTable.getValueAt(2, 2).getValueAsString());
		assertEquals("3", aTable.getValueAt(2, 3).getValueAsString());
	}

	@Test
	public void pagingReachesTheRowsTheCommentsName() {
		SherlokTable.jniCommand("start monitor");
		for (int i = 0; i < 23; i++) {
			// IDs are padded to two digits (P00 to P22), so that text order matches numeric order.
			SherlokTable.enterContext("P" + (i < 10 ? "0" : "") + i, "m");
			SherlokTable.exitContext("P" + (i < 10 ? "0" : "") + i, "m");
		}
		MonitorState aState = state(MonitorState.VIEW_METHODS, "^P[0-9]+\\.m$");
		aState.selectMain(3);
		aState.setSortColumn(1);
		aState.selectMain();
		SherlokTable aTable = (SherlokTable) aState.getMainModel();
		// The row count is rounded up to whole pages of ten: 23 rows give 30, and the 20 rows
		// further down give 20.
		assertEquals(30, aTable.getRowCount());
		aTable.bottom();
		// First visible row 21 counts from 1, so row 0 is P20. Only P20 to P22 exist on that page,
		// so row 3 is empty.
		aTable.setFirstVisibleRow(21);
		assertEquals("P20", aTable.getRow(0));
		assertEquals("", aTable.getRow(3));
		// Paging moves by ten rows: from P20 up to P10, and from the top (P00) down to P10.
		aTable.pageUp();
		assertEquals("P10", aTable.getRow(0));
		aTable.top();
		aTable.pageDown();
		assertEquals("P10", aTable.getRow(0));

		aState.setTextFilter("^P[01][0-9]\\.m$");
		aState.setOptions(null);
		aState.selectMain();
		assertEquals(20, aTable.getRowCount());
		aTable.bottom();
		// With exactly 20 rows, the last page runs from P10 to P19.
		assertEquals("P10", aTable.getRow(0));
		assertEquals("P19", aTable.getRow(9));
	}

	@Test
	public void commandsAnswerWhetherUnderstood() {
		// jniCommand returns false for a command the engine does not understand.
		assertFalse(SherlokTable.jniCommand("fly away"));
		assertTrue(SherlokTable.jniCommand("start trace"));
		assertTrue(SherlokTable.jniCommand("trace add method"));
		// Starting a trace with a method added sets the debug status, and stopping the trace
		// clears it.
		assertTrue(SherlokTable.jniStatus(MonitorState.STATUS_DEBUG));
		assertTrue(SherlokTable.jniCommand("stop trace"));
		assertFalse(SherlokTable.jniStatus(MonitorState.STATUS_DEBUG));
	}

	@Test
	public void atsProgramMeasuresAMethod() throws Exception {
		SherlokTable.jniCommand("start monitor");
		SherlokAts.enterMethod("SherlokAts", "test");
		Thread.sleep(2);
		// SherlokAts times a method like enterContext and exitContext: a 2 ms sleep gives at least
		// 2000 microseconds.
		assertTrue(SherlokAts.exitMethod("SherlokAts", "test") >= 2000);
	}
}
