<jsp:useBean id="r" class="jsp.Counter" scope="request"/>r=<jsp:getProperty name="r" property="label"/>
