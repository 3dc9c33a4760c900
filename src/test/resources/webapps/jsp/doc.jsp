<jsp:root xmlns:jsp="http://java.sun.com/JSP/Page" version="1.2"><jsp:text>Hi</jsp:text><jsp:expression>1+1</jsp:expression></jsp:root>
