/*
 * Parses a header value of the form "value; name=value; name" into a leading value and a set of
 * parameters. Parsing runs once, from the constructor through initialize. Parameter names are
 * lower-cased both when stored and when looked up, so name matching ignores case while values keep
 * their case.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class BasicHeader {

    public final static String CLASS = BasicHeader.class.getName();

    private String m_header;
    private String m_value;

    /**
     * Holds parameters keyed by lower-cased names only; every add and lookup path lower-cases the
     * name.
     */
    private BasicParameters m_parameters;

    /**
     * Constructor for BasicHeader.
     * 
     * @param header
     */
    public BasicHeader(String header) {
        super();

        m_header = header;
        m_value = null;
        m_parameters = new BasicParameters();

        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initializers.
        initialize();
    }

    protected void initialize() {
        // m_header must be non-null. StringTokenizer skips empty tokens, so ";;" adds nothing, and
        // a header made only of ";" leaves m_value null.
        StringTokenizer tokenizer = new StringTokenizer(m_header, ";");
        if (tokenizer.countTokens() > 0) {
            // get the value
            m_value = tokenizer.nextToken().trim();

            // A count above zero after taking the value means parameter segments follow.
            if (tokenizer.countTokens() > 0) {
                // get the parameters
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken().trim();
                    int equals = token.indexOf('=');
                    String name, value;
                    // Only an "=" after at least one character splits the token. "charset=UTF-8"
                    // gives ("charset", "UTF-8"), a bare "q" gives ("q", ""), and "=x" is kept
                    // whole as a name with value "".
                    if (equals > 0) {
                        name = token.substring(0, equals).trim();
                        value = token.substring(equals + 1).trim();
                    } else {
                        name = token;
                        value = "";
                    }

                    // Only the name is lower-cased; the value is stored exactly as trimmed.
                    m_parameters.addParameter(name.toLowerCase(), value);
                }
            }
        }
    }

    public void addParameter(String name, String value) {
        // A null name or value is silently ignored rather than stored.
        if (name != null && value != null) {
            m_parameters.addParameter(name.toLowerCase(), value);
        }
    }

    public String getHeader() {
        return m_header;
    }

    public String getValue() {
        return m_value;
    }

    // ------------------------------------------------------------------------
    // Header Parameter Methods
    // ------------------------------------------------------------------------

    public boolean hasParameter(String name) {
        // name must be non-null, since it is lower-cased before the lookup.
        return m_parameters.hasParameter(name.toLowerCase());
    }

    public Enumeration getParameterNames() {
        return m_parameters.getParameterNames();
    }

    public String getParameter(String name) {
        return m_parameters.getParameter(name.toLowerCase());
    }

    public String[] getParameterValues(String name) {
        return m_parameters.getParameterValues(name.toLowerCase());
    }

    // ------------------------------------------------------------------------
    // Protected Methods
    // ------------------------------------------------------------------------

    protected BasicParameters getParameters() {
        return m_parameters;
    }

    // ------------------------------------------------------------------------
    // Object Overrides
    // ------------------------------------------------------------------------

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // No separator is written before "parameters=", so it follows the value directly.
        return getClass().getName() + "[header=" + getHeader() + ", value=" + getValue() + "parameters="
            + getParameters() + "]";
    }

}
