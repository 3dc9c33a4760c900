<%@ page import="java.util.Date" errorPage="/error.jsp" %>
<%! int m_count = 0; %>
<% m_count++; String name = request.getParameter("name"); if ("boom".equals(name)) throw new IllegalStateException("boom"); %>
Hello <%= name %> #<%= m_count %>
<%@ include file="/footer.inc" %>
