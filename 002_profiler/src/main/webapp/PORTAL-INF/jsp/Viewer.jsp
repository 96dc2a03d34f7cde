<%@ page import="com.sap.portals.runtime.profiler.*, com.sapportals.htmlb.table.*, com.sapportals.htmlb.enum_.*" %>
<%@ include file="util.jspf" %>
<jsp:useBean id="MonitorState" scope="session" class="com.sap.portals.runtime.profiler.MonitorState"/>
<html><head><title>Sherlok Viewer</title></head><body>
<form method="post" action="<%= request.getRequestURI() %>">
Filter <input name="InputField:<%= MonitorState.ID_FILTER %>" value="<%= esc(MonitorState.getTextFilter()) %>">
<button id="<%= MonitorState.ID_RESET %>" name="event" value="onReset">Reset</button>
<button id="<%= MonitorState.ID_NEXT %>" name="event" value="onNextStep">Next step</button>
<button name="event" value="onHelp">Help</button>
<hr>
<% TableViewModel tblModel = MonitorState.getMainModel();
	String tblHeader = MonitorState.getHeader(1);
	int tblFirst = Integer.parseInt(MonitorState.getFirstVisibleRow(1));
	String tblOnHeader = "onHeaderClick", tblOnNavigate = "onNavigateMain"; %>
<%@ include file="table.jspf" %>
<% if (MonitorState.hasDetailView() && MonitorState.getDetailModel().getColumnCount() > 0) {
	tblModel = MonitorState.getDetailModel();
	tblHeader = MonitorState.getHeader(2);
	tblFirst = Integer.parseInt(MonitorState.getFirstVisibleRow(2));
	tblOnHeader = null;
	tblOnNavigate = "onNavigateDetail"; %>
<hr>
<%@ include file="table.jspf" %>
<% } %>
</form></body></html>
