<%@ taglib uri="/demo" prefix="d" %><%@ taglib uri="/WEB-INF/old.tld" prefix="o" %><% /* café */ %><d:hello name="50%"/>, <o:hello name="C"/>, <jsp:plugin type="applet" code="Demo.class" codebase="/applets"><jsp:fallback>no "plugin"
here</jsp:fallback></jsp:plugin>
