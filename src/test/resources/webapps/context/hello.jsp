Hello JSP <%= 6 * 7 %>
