/*
 * Stores request parameters in a Hashtable whose value for a name is a String for one value, or a
 * Vector once a second value is added. It can chain to a parent whose parameters show through.
 * Lookups check the local table first and then ask the parent, so local values shadow the parent
 * for single-value reads, while listings of names and values merge both levels. processQueryString
 * parses an encoded query string and feeds each pair into addParameter; clear and size act only on
 * the local table.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class BasicParameters implements Serializable {

    public final static String CLASS = BasicParameters.class.getName();

    /**
     * May be null, in which case every lookup stays local.
     */
    private BasicParameters m_parent;
    private Hashtable m_parameters;

    /**
     * Constructor for BasicParameters.
     */
    public BasicParameters(BasicParameters parent) {
        super();

        m_parent = parent;
        m_parameters = new Hashtable();
    }

    public BasicParameters() {
        this(null);
    }

    // ------------------------------------------------------------------------
    // Parameter Methods
    // ------------------------------------------------------------------------

    public BasicParameters getParent() {
        return m_parent;
    }

    public void setParameter(String name, String value) {
        if (value != null) {
            m_parameters.put(name, value);
        } else {
            m_parameters.remove(name);
        }
    }

    /**
     * Example: adding a=1 and then a=2 first stores the String 1, then replaces it with the Vector
     * [1, 2]; a third add appends to that Vector.
     */
    public void addParameter(String name, String value) {
        Object obj = m_parameters.get(name);
        if (obj instanceof String) {
            Vector vector = new Vector(3, 1);
            vector.add(obj);
            vector.add(value);
            m_parameters.put(name, vector);
        } else if (obj instanceof Vector) {
            Vector vector = (Vector) obj;
            vector.add(value);
        } else {
            m_parameters.put(name, value);
        }
    }

    /**
     * Answers the sole value, or the first element of a multi-value Vector. Only when the name is
     * absent locally does it ask the parent, and it returns null at the top of the chain.
     */
    public String getParameter(String name) {
        String string = null;

        Object obj = m_parameters.get(name);
        if (obj instanceof String) {
            string = (String) obj;
        } else if (obj instanceof Vector) {
            Vector vector = (Vector) obj;
            string = (String) vector.get(0);
        } else if (m_parent != null) {
            string = m_parent.getParameter(name);
        }

        return string;
    }

    public boolean hasParameter(String name) {
        boolean exists = m_parameters.containsKey(name);
        if (!exists && m_parent != null) {
            exists = m_parent.hasParameter(name);
        }

        return exists;
    }

    /**
     * Builds a new map with one value per name, taken from getParameter, so a local value hides
     * the parent's and any extra values are dropped.
     */
    public Map getParameterMap() {
        Map map = new HashMap();

        Enumeration e = getParameterNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            String value = getParameter(name);
            if (value != null) {
                map.put(name, value);
            }
        }

        return map;
    }

    /**
     * Merges local and parent names without duplicates, local names first, but builds a Vector
     * only when both levels are non-empty; otherwise it returns the non-empty level's enumeration
     * directly. Example: local {a, b} and parent {b, c} give a, b, c, each level in its table's
     * key order.
     */
    public Enumeration getParameterNames() {
        Enumeration e;

        if (m_parent != null) {
            if (size() > 0) {
                e = m_parameters.keys();
                if (m_parent.getParameterNames().hasMoreElements()) {
                    Vector vector = new Vector(size() + m_parent.size());
                    while (e.hasMoreElements()) {
                        vector.add(e.nextElement());
                    }
                    e = m_parent.getParameterNames();
                    while (e.hasMoreElements()) {
                        Object obj = e.nextElement();
                        if (!vector.contains(obj)) {
                            vector.add(obj);
                        }
                    }
                    e = vector.elements();
                }
            } else {
                e = m_parent.getParameterNames();
            }
        } else {
            e = m_parameters.keys();
        }

        return e;
    }

    /**
     * Puts local values before the parent's values. For example, local [1, 2] and parent [3] give
     * [1, 2, 3]; if neither level has the name, the result is null.
     */
    public String[] getParameterValues(String name) {
        String[] strings = null;

        String[] parentStrings = (m_parent != null ? m_parent.getParameterValues(name) : null);

        Object obj = m_parameters.get(name);
        if (obj instanceof String) {
            if (parentStrings != null) {
                strings = new String[1 + parentStrings.length];
                strings[0] = (String) obj;
                for (int i = 0; i < parentStrings.length; i++) {
                    strings[i + 1] = parentStrings[i];
                }
            } else {
                strings = new String[] {
                    (String) obj
                };
            }
        } else if (obj instanceof Vector) {
            Vector vector = (Vector) obj;
            if (parentStrings == null) {
                strings = new String[vector.size()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = (String) vector.get(i);
                }
            } else {
                strings = new String[vector.size() + parentStrings.length];
                int index = 0;
                for (int i = 0; i < vector.size(); i++) {
                    strings[index++] = (String) vector.get(i);
                }
                for (int i = 0; i < parentStrings.length; i++) {
                    strings[index++] = parentStrings[i];
                }
            }
        }

        // The name is absent locally, so the parent's array is handed back as it is.
        if (obj == null && parentStrings != null) {
            strings = parentStrings;
        }

        return strings;
    }

    public void processQueryString(String query) {
        processQueryString(query, "ISO-8859-1");
    }

    /**
     * query must not be null, since trim is called on it; a null encoding falls back to
     * ISO-8859-1.
     */
    public void processQueryString(String query, String encoding) {
        if (encoding == null) {
            encoding = "ISO-8859-1";
        }

        StringTokenizer tokenizer = new StringTokenizer(query.trim(), "&");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            // A token with no '=', or with '=' as its first character, keeps the whole token as
            // the name and gets an empty value. For example, flag gives the name flag and an empty
            // value.
            int equals = token.indexOf('=');

            String name, value;

            if (equals > 0) {
                name = token.substring(0, equals);
                value = token.substring(equals + 1);
                // should we unescape?
                if (value.indexOf('+') >= 0 || value.indexOf('%') >= 0) {
                    // unescape the value

                    int index = 0;
                    // Sized for the undecoded value; each %XX shrinks the output by two bytes, so
                    // the buffer is never too small.
                    byte[] buffer = new byte[value.length()];

                    try {
                        int length = value.length();

                        // first check for escaped (and valid) buffers
                        int percent = 0;
                        for (int i = 0; i < length; i++) {
                            char ch = value.charAt(i);
                            switch (ch) {
                            case '+':
                                ch = ' ';
                                break;
                            case '%':
                                // Decodes only when two characters follow the percent sign and
                                // parse as hex; otherwise the percent sign is copied as is and the
                                // escape count stays unchanged.
                                if (i + 2 < length) {
                                    try {
                                        String hex = value.substring(i + 1, i + 3);
                                        ch = (char) Integer.parseInt(hex, 16);
                                        i += 2;
                                        percent++;
                                    } catch (NumberFormatException nfe) {
                                        ;// ignore
                                    }
                                }
                                break;
                            default:
                                // do nothing
                                break;
                            }
                            buffer[index++] = (byte) (ch & 0xFF);
                        }

                        // now create string using specified encoding
                        byte[] bytes;

                        // Trims the unused tail. For example, a%20b has length 5 and one escape,
                        // so 3 bytes are kept; with only plus signs no trimming is needed.
                        if (percent > 0) {
                            bytes = new byte[value.length() - (percent * 2)];
                            System.arraycopy(buffer, 0, bytes, 0, value.length() - (percent * 2));
                        } else {
                            bytes = buffer;
                        }

                        value = new String(bytes, encoding);
                    } catch (UnsupportedEncodingException uee) {
                        // An unknown encoding falls back to decoding the buffer as ISO-8859-1.
                        try {
                            value = new String(buffer, "ISO-8859-1");
                        } catch (UnsupportedEncodingException unee) {
                            value = "";
                        }
                    } catch (IOException ioe) {
                        value = "";
                    }
                }
            } else {
                name = token;
                value = "";
            }

            // unescape the name
            if (name.indexOf('+') >= 0 || name.indexOf('%') >= 0) {
                // Names go through URLDecoder instead of the loop above; a malformed escape or an
                // unknown encoding leaves the name undecoded.
                try {
                    name = URLDecoder.decode(name, encoding);
                } catch (IllegalArgumentException | UnsupportedEncodingException ex) {
                    ;// keep the name as given
                }
            }

            // Uses addParameter, so repeated names in one query, such as a=1&a=2, collect into a
            // Vector.
            addParameter(name, value);
        }
    }

    public void clear() {
        m_parameters.clear();
    }

    public int size() {
        return m_parameters.size();
    }

    // ------------------------------------------------------------------------
    // Protected Implementation
    // ------------------------------------------------------------------------

    protected Hashtable getParameterStore() {
        return m_parameters;
    }

    // ------------------------------------------------------------------------
    // Object Methods
    // ------------------------------------------------------------------------

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return getClass().getName() + "[parent=" + m_parent + ", parameters=" + getParameterStore() + "]";
    }

}
