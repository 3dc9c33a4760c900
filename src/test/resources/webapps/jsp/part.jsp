<%@ page import="java.util.Arrays" %>x=<%= Arrays.toString(request.getParameterValues("x")) %>
