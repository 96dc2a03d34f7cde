<%@ page import="com.sap.portals.runtime.profiler.*, com.sapportals.htmlb.*, com.sapportals.htmlb.table.*, com.sapportals.htmlb.enum_.*" %>
<%@ include file="util.jspf" %>
<jsp:useBean id="MonitorState" scope="session" class="com.sap.portals.runtime.profiler.MonitorState"/>
<html><head><title>Sherlok Monitor</title></head><body>
<form method="post" action="<%= request.getRequestURI() %>">
<button name="event" value="onTabSelect"<%= MonitorState.getSelection() == 1 ? " disabled" : "" %>>Select</button>
<button name="event" value="onTabResult"<%= MonitorState.getSelection() == 2 ? " disabled" : "" %>>Result</button>
<hr>
<% if (MonitorState.getSelection() == 1) {
	String[][] aViews = { { MonitorState.VIEW_CLASSES_MEMORY, "Class memory" }, { MonitorState.VIEW_CLASSES_REF, "Referenced classes" },
		{ MonitorState.VIEW_CLASSES_LEAKS, "Growing classes" }, { MonitorState.VIEW_CLASSES_DELETED, "Deleted classes" }, { MonitorState.VIEW_METHODS, "Methods" } };
	for (int i = 0; i < aViews.length; i++) { %>
<label><input type="radio" name="RadioButtonGroup:<%= MonitorState.ID_SELECT %>" value="<%= aViews[i][0] %>"<%= aViews[i][0].equals(MonitorState.getSelectedView()) ? " checked" : "" %>><%= aViews[i][1] %></label><br>
<% } %>
<table>
<tr><td>Minimum instances</td><td><input name="InputField:<%= MonitorState.ID_SIZE %>" value="<%= esc(MonitorState.getMinCurrSize()) %>"></td></tr>
<tr><td>Minimum CPU time</td><td><input name="InputField:<%= MonitorState.ID_CPU %>" value="<%= esc(MonitorState.getMinCpuTime()) %>"></td></tr>
<tr><td>Minimum elapsed time</td><td><input name="InputField:<%= MonitorState.ID_ELAPSED %>" value="<%= esc(MonitorState.getMinElapsed()) %>"></td></tr>
<tr><td>Minimum calls</td><td><input name="InputField:<%= MonitorState.ID_CALLS %>" value="<%= esc(MonitorState.getMinCalls()) %>"></td></tr>
<tr><td>Filter</td><td><input name="InputField:<%= MonitorState.ID_FILTER %>" value="<%= esc(MonitorState.getTextFilter()) %>"></td></tr>
</table>
<button id="<%= MonitorState.ID_TOGGLE_MONITOR %>" name="event" value="onToggleMonitor"><%= MonitorState.getTextToggleMonitor() %></button>
<button id="<%= MonitorState.ID_TOGGLE_LOGGER %>" name="event" value="onToggleLogger"><%= MonitorState.getTextToggleLogger() %></button>
<button id="<%= MonitorState.ID_TOGGLE_DEBUG %>" name="event" value="onToggleDebug"><%= MonitorState.getTextToggleDebug() %></button>
<button id="<%= MonitorState.ID_TOGGLE_JARM %>" name="event" value="onToggleJarm"><%= MonitorState.getTextToggleJarm() %></button>
<button id="<%= MonitorState.ID_EXECUTE_GC %>" name="event" value="onExecuteGC"><%= MonitorState.getTextExecGC() %></button>
<button id="<%= MonitorState.ID_RESET %>" name="event" value="onReset">Reset</button>
<hr>
<select name="DropdownListBox:<%= MonitorState.ID_FILE_LIST %>">
<% java.util.List aKeys = MonitorState.getFileListModel().getKeys();
	if (aKeys.isEmpty()) { %><option value=""></option><% } // an empty list still posts, with no selection
	for (int i = 0; i < aKeys.size(); i++) { String aKey = (String) aKeys.get(i); %>
<option value="<%= esc(aKey) %>"<%= aKey.equals(MonitorState.getSelectedFile()) ? " selected" : "" %>><%= esc(MonitorState.getFileListModel().getTextForKey(aKey)) %></option>
<% } %>
</select>
<button name="event" value="onSelectFile">Show scan pass</button>
<p id="fileInfo"><%= esc(MonitorState.getFileInfo()) %></p>
<hr>
<textarea name="TextEdit:COMMAND_TXT" rows="2" cols="60"></textarea>
<button name="event" value="onExecuteCmd">Execute command</button>
<% } else {
	TableViewModel tblModel = MonitorState.getMainModel();
	String tblHeader = MonitorState.getHeader(1);
	int tblFirst = Integer.parseInt(MonitorState.getFirstVisibleRow(1));
	String tblOnHeader = "onHeaderClick", tblOnNavigate = "onNavigateMain"; %>
<%@ include file="table.jspf" %>
<% if (MonitorState.hasDetailView() && MonitorState.getDetailModel().getColumnCount() > 0) {
	tblModel = MonitorState.getDetailModel();
	tblHeader = MonitorState.getHeader(2);
	tblFirst = Integer.parseInt(MonitorState.getFirstVisibleRow(2));
	tblOnHeader = "onHeaderClickDetail";
	tblOnNavigate = "onNavigateDetail"; %>
<hr>
<%@ include file="table.jspf" %>
<% } } %>
</form></body></html>
