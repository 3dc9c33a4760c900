<%@ taglib uri="/demo" prefix="d" %>forbidden
