/*
 * Serves a profiler monitor page in the portal and routes its form input and button, tab and table
 * events either to a per-user MonitorState or straight to SherlokTable.jniCommand. The framework
 * asks getPage for a page object, then calls doInitialization on first display,
 * doProcessAfterInput to read the form fields, the named event handler, and doProcessBeforeOutput
 * before Monitor.jsp renders. Most handlers first call ensureBeanSetup, so mState is the
 * MonitorState stored under MonitorState.ContextName in the component context and session. Paging,
 * sorting and tab state live in that MonitorState and in the SherlokTable models it returns.
 */
package com.sap.portals.runtime.profiler;

import com.sapportals.htmlb.Component;
import com.sapportals.htmlb.DropdownListBox;
import com.sapportals.htmlb.InputField;
import com.sapportals.htmlb.RadioButtonGroup;
import com.sapportals.htmlb.TextEdit;
import com.sapportals.htmlb.enum_.TableColumnType;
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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

public class Monitor extends PageProcessorComponent {

	public DynPage getPage() {
		// Each call returns a new page, so mState is kept per page object and not on the component
		// that all users share.
		return new MyDynPage(this);
	}

	public static class MyDynPage extends JSPDynPage {

		private final Monitor monitor;
		// The state of this request's user: the component itself is shared by all users.
		private MonitorState mState;

		public MyDynPage(Monitor monitor) {
			this.monitor = monitor;
		}

		public void doProcessBeforeOutput() {
			mState = ensureBeanSetup();
			setJspName("Monitor.jsp");

			// The query string of the request is passed on as a profiler command
			HttpServletRequest aRequest = ((IPortalComponentRequest) getRequest()).getServletRequest();
			// The URL-decoded query string is sent to the profiler unchanged, so a request whose
			// query is "gc" does the same as onExecuteGC; a failed decode is only printed.
			String aQuery = aRequest.getQueryString();
			if (aQuery != null) {
				try {
					String aCommand = URLDecoder.decode(aQuery, "US-ASCII");
					SherlokTable.jniCommand(aCommand);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace(System.out);
				}
			}
			// Detail columns become links only on the result tab, and their clicks go to
			// onDetailSelect. A null array from getDetailColumns means there are no details, so
			// the detail view is turned off.
			if (mState.getSelection() == MonitorState.TAB_SELECTION_RESULT) {
				SherlokTable aModel = (SherlokTable) mState.getMainModel();
				int[] aDetailCols = aModel.getDetailColumns();
				if (aDetailCols != null) {
					for (int i = 0; i < aDetailCols.length; i++) {
						aModel.getColumnAt(aDetailCols[i]).setType(TableColumnType.LINK);
						aModel.getColumnAt(aDetailCols[i]).setOnItemClick("onDetailLink");
						aModel.getColumnAt(aDetailCols[i]).setOnCellClick("onDetailSelect");
					}
				}
				mState.enableViewDetail(aDetailCols != null);
			}
		}

		public void doInitialization() {
			// The native table is initialized before the state selects the classes-memory table as
			// the main view.
			SherlokTable.initialize();
			mState = ensureBeanSetup();
			mState.selectMain(SherlokTable.TABLE_ID_CLASSES_MEMORY);
			mState.getFiles();
		}

		public void doProcessAfterInput() {
			Component[] aComponent = getComponents();

			RadioButtonGroup aGroup = null;

			mState = ensureBeanSetup();
			// Components are matched by ID. A field is handed to the state as the string form of
			// its integer value.
			for (int i = 0; i < aComponent.length; i++) {

				if (aComponent[i].getId().compareTo(MonitorState.ID_SIZE) == 0) {
					InputField aInput = (InputField) aComponent[i];
					mState.setMinCurrSize(aInput.getInteger().toString());
				} else if (aComponent[i].getId().compareTo(MonitorState.ID_CALLS) == 0) {
					InputField aInput = (InputField) aComponent[i];
					mState.setMinCalls(aInput.getInteger().toString());
				} else if (aComponent[i].getId().compareTo(MonitorState.ID_ELAPSED) == 0) {
					InputField aInput = (InputField) aComponent[i];
					mState.setMinElapsed(aInput.getInteger().toString());
				} else if (aComponent[i].getId().compareTo(MonitorState.ID_CPU) == 0) {
					InputField aInput = (InputField) aComponent[i];
					mState.setMinCpuTime(aInput.getInteger().toString());
				} else if (aComponent[i].getId().compareTo(MonitorState.ID_SELECT) == 0) {
					// The radio group is only remembered here. setOptions runs after the loop,
					// once every threshold and the text filter are set, whatever order the
					// components come in.
					aGroup = (RadioButtonGroup) aComponent[i];
				} else if (aComponent[i].getId().compareTo(MonitorState.ID_FILTER) == 0) {
					InputField aInput = (InputField) aComponent[i];
					mState.setTextFilter(aInput.getString().toString());
				}
			}

			if (aGroup != null) {
				String aKey = aGroup.getSelection();
				mState.setOptions(aKey);
			}
		}

		public void onToggleMonitor(Event event) {
			mState = ensureBeanSetup();
			mState.doToggleMonitor();
		}

		public void onToggleLogger(Event event) {
			mState = ensureBeanSetup();
			mState.doToggleLogger();
		}

		public void onToggleJarm(Event event) {
			mState = ensureBeanSetup();
			mState.doToggleJarm();
		}

		public void onToggleDebug(Event oEvent) {
			mState = ensureBeanSetup();
			mState.doToggleDebug();
		}

		public void onExecuteGC(Event oEvent) {
			SherlokTable.jniCommand("gc");
		}

		public void onExecuteCmd(Event oEvent) {
			// The text of COMMAND_TXT goes to the profiler as a single command, unparsed.
			TextEdit aTxtBtn = (TextEdit) getComponentByName("COMMAND_TXT");
			String aCommand = aTxtBtn.getText();
			SherlokTable.jniCommand(aCommand);
		}

		public void onHeaderSort(Event oEvent) {
		}

		public void onSelectFile(Event oEvent) {
			// No ensureBeanSetup here: mState is the instance already set up earlier in the same
			// request.
			DropdownListBox aListBox = (DropdownListBox) getComponentByName(MonitorState.ID_FILE_LIST);
			String aFile = aListBox.getSelection();
			mState.setSelectedFile(aFile);
		}

		public void onReset(Event oEvent) {
			SherlokTable.jniCommand("reset");
		}

		public void onNavigateMain(Event oEvent) {
			mState = ensureBeanSetup();
			TableNavigationEvent aEvent = (TableNavigationEvent) oEvent;
			SherlokTable aModel = (SherlokTable) mState.getMainModel();
			doNavigate(aEvent, aModel);
			// The new first visible row is saved so that the next render of the main table starts
			// there.
			mState.setFirstVisibleRow(MonitorState.MODEL_MAIN, aEvent.getFirstVisibleRowAfter());
		}

		public void onNavigateDetail(Event oEvent) {
			mState = ensureBeanSetup();
			TableNavigationEvent aEvent = (TableNavigationEvent) oEvent;
			SherlokTable aModel = (SherlokTable) mState.getDetailModel();
			doNavigate(aEvent, aModel);
			mState.setFirstVisibleRow(MonitorState.MODEL_DETAIL, aEvent.getFirstVisibleRowAfter());
		}

		private void doNavigate(TableNavigationEvent aEvent, SherlokTable aModel) {

			// Navigation types other than these four leave the model unchanged.
			if (aEvent.getNavigationType().compareTo("pageDown") == 0) {
				aModel.pageDown();
			} else if (aEvent.getNavigationType().compareTo("pageUp") == 0) {
				aModel.pageUp();
			} else if (aEvent.getNavigationType().compareTo("bottom") == 0) {
				aModel.bottom();
			} else if (aEvent.getNavigationType().compareTo("top") == 0) {
				aModel.top();
			}
		}

		public void onDetailLink(Event oEvent) {

		}

		public void onHelp(Event oEvent) {

		}

		public void onDetailSelect(Event oEvent) {
			TableCellClickEvent aEvent = (TableCellClickEvent) oEvent;
			// The visible row index is one higher than the model row: clicking visible row 3 reads
			// model row 2.
			int aRow = aEvent.getVisibleRowIndex() - 1;

			// Determine detail category from column
			SherlokTable aModelMain = (SherlokTable) mState.getMainModel();
			String aRowID = aModelMain.getRowID(aRow);

			int aInxCol = aEvent.getVisibleColIndex();
			// The clicked column picks which detail table opens for the clicked row's ID.
			int aTableID = aModelMain.getDetailTableID(aInxCol);

			mState = ensureBeanSetup();
			mState.selectDetail(aTableID, aRowID);

			SherlokTable aModelDetail = (SherlokTable) mState.getDetailModel();
			// The new detail model takes the info of the main row that was clicked.
			aModelDetail.setDetailInfo(aModelMain.getDetailInfo(aRow));
		}

		public void onTabSelect(Event oEvent) {
			mState = ensureBeanSetup();
			mState.setSelection(MonitorState.TAB_SELECTION_SELECT);
		}

		public void onTabResult(Event oEvent) {
			mState = ensureBeanSetup();
			mState.setSelection(MonitorState.TAB_SELECTION_RESULT);
			// Opening the result tab resets the main sort to column 1 and reselects, so the table
			// is rebuilt in that order.
			mState.setSortColumn(1);
			mState.selectMain();
		}

		public void onHeaderClick(Event oEvent) {
			mState = ensureBeanSetup();
			TableHeaderClickEvent aEvent = (TableHeaderClickEvent) oEvent;
			// The sort column is stored first so that selectMain rebuilds the table in the new
			// order.
			mState.setSortColumn(aEvent.getColumn());
			mState.selectMain();
		}

		public void onHeaderClickDetail(Event oEvent) {
			mState = ensureBeanSetup();
			TableHeaderClickEvent aEvent = (TableHeaderClickEvent) oEvent;
			mState.setSortColumnDetail(aEvent.getColumn());
			mState.selectDetail();
		}

		/*
		 * Ensure that business logic is connected to this controller
		 */
		private MonitorState ensureBeanSetup() {

			// Looks in both the context and the session. The session's MonitorState wins if both
			// hold one, and a new one is made if neither does. Any store without a MonitorState
			// then gets the chosen one. For example, context empty and session holding B gives
			// mState = B, and B is put into the context too.
			IPortalComponentRequest aRequest = (IPortalComponentRequest) getRequest();
			IPortalComponentContext aContext = aRequest.getComponentContext();
			IPortalComponentSession aSession = aRequest.getComponentSession();

			// Cleared so a MonitorState from an earlier call is never reused when neither store
			// holds one.
			mState = null;
			Object aContextObj = aContext.getValue(MonitorState.ContextName);
			Object aSessionObj = aSession.getValue(MonitorState.ContextName);

			if (aContextObj instanceof MonitorState) {
				mState = (MonitorState) aContextObj;
			} else {
				// A value of some other type is treated as absent, so putValue below overwrites
				// it.
				aContextObj = null;
			}

			if (aSessionObj instanceof MonitorState) {
				mState = (MonitorState) aSessionObj;
			} else {
				aSessionObj = null;
			}

			if (mState == null) {
				mState = new MonitorState();
			}

			if (aContextObj == null) {
				aContext.putValue(MonitorState.ContextName, mState);
			}
			if (aSessionObj == null) {
				aSession.putValue(MonitorState.ContextName, mState);
			}

			// The resource path is set again on every call, since it is taken from the current
			// request.
			mState.setResourcePath(aRequest.getWebResourcePath());
			return mState;
		}
	}
}
