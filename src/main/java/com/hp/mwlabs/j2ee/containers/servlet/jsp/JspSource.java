package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import java.util.Stack;

/**
 * A Source object handles location of directive elements within a source document
 * (String) using indexing.
 */
public class JspSource
{
    
    /** Debugging support. */
    public static final String CLASS = JspSource.class.getName();
    
    // syntax
    public static final String  SYNTAX_COMMENT_OPEN             = "<%--";
    public static final String  SYNTAX_COMMENT_CLOSE            = "--%>";
    public static final String  SYNTAX_ELEMENT_OPEN             = "<%";
    public static final String  SYNTAX_ELEMENT_CLOSE            = "%>";
    public static final char    SYNTAX_DIRECTIVE                = '@';
    public static final String  SYNTAX_DIRECTIVE_PAGE           = "page";
    public static final String  SYNTAX_DIRECTIVE_INCLUDE        = "include";
    public static final String  SYNTAX_DIRECTIVE_TAGLIB         = "taglib";
    public static final char    SYNTAX_DECLARATION              = '!';
    public static final char    SYNTAX_EXPRESSION               = '=';
    
    // attributes
    private String              m_content;
    private int                 m_length;
    /**
     * May hold any value via setIndex; readers tolerate out-of-range positions because getCharAt
     * returns 0 there.
     */
    private int                 m_index;
    /**
     * Start of the pending template text; the text runs from here up to m_index.
     */
    private int                 m_offset;
    
    /**
     * Constructor, which initialises the indexing variables within the Source object.
     * 
     * @param content
     */
    public JspSource(String content) {
        m_content = content;
        // A null content throws NullPointerException here.
        m_length = m_content.length();
        m_index = 0;
        m_offset = 0;
    }
    
    /**
     * Returns the {@link String} Object being used by the Source object.
     * 
     * @return {@code String} of content being used for page.
     */
    public String getContent() {
        return m_content;
    }
    
    /**
     * Returns the length of the JSP page {@link String} Object being used in the Source object.
     * 
     * @return {@code int} length of page.
     */
    public int getLength() {
        return m_length;
    }
    
    /**
     * Set the index variable within the Source object. Used to point to current location
     * within the source document.
     * <p>
     * There are no sanity checks
     * 
     * @param index
     */
    public void setIndex(int index) {
        m_index = index;
    }
    
    /**
     * Returns the index value (current position) within the Source object.
     * 
     * @return int current index value.
     */
    public int getIndex() {
        return m_index;
    }
    
    /**
     * Update the value of index by a certain delta value.
     * <p>
     * Includes a few sanity checks to ensure it has not gone off the edge of the
     * {@link String} Object it is supposed to be dealing with or that the index is
     * set to a negative value.
     * 
     * @param delta
     */
    public void adjustIndex(int delta) {
        // Result is clamped to [0, m_length]; m_length itself means done. Example: length 10,
        // index 8, delta 5 gives 10.
        m_index += delta;
        if ( m_index < 0 ) {
            m_index = 0;
        }
        else if ( m_index > m_length ) {
            m_index = m_length;
        }
    }
    
    /**
     * Set the location of the offset to the same position as the current index.
     */
    public void setOffset() {
        setOffset(m_index);
    }
    
    /**
     * Set the location of the offset within the Source object.
     * 
     * @param offset
     */
    public void setOffset(int offset) {
        m_offset = offset;
    }
    
    /**
     * Return the current value of the offset.
     * 
     * @return current offset value.
     */
    public int getOffset() {
        return m_offset;
    }
    
    /**
     * Check whether the index value is greater than the offset value.
     * <p>
     * If true then it will suggest that there is some code that is external to the
     * processed instructions contained within a JSP.
     * 
     * @return {@code true} if there is any template text within the JSP.
     */
    public boolean hasTemplateText() {
        return m_index > m_offset;
    }
    
    /**
     * Get any template text within the Source object.
     * 
     * @return any template text within the JSP.
     */
    public String getTemplateText() {
        return getTemplateText(false);
    }
    
    /**
     * Get any template text within the Source object.
     * <p>
     * When {@code trimWhitespace} is set, {@code null} is returned if the template
     * text contains any whitespace.
     * 
     * @param trimWhitespace whether to check the template text for whitespace
     * @return any template text within the JSP
     */
    public String getTemplateText(boolean trimWhitespace) {
        String t = null;
        // Nothing is returned unless index is past offset.
        if ( m_index > m_offset ) {
            boolean gotWhitespace = false;
            if ( trimWhitespace ) {
                int i = m_offset;
                // Scan stops at the first whitespace char.
                while ( i < m_index && !gotWhitespace ) {
                    gotWhitespace = isWhitespaceAt(i);
                    i++;
                }
            }
            if ( !gotWhitespace ) {
                // Argument order is length then start. Example: offset 3, index 7 gives the 4
                // chars at 3..6.
                t = getStringAt(m_index - m_offset, m_offset);
            }
        }
        return t;
    }
    
    /**
     * Returns String containing line number and offset information for current position
     * within the Source object.
     */
    public String getLineAndOffset() {
        return getLineAndOffsetAt(m_index);
    }
    
    /**
     * Returns a String containing line number and offset information calculated by the
     * delta value passed into the method.
     * 
     * @param delta
     */
    public String
    getLineAndOffset(int delta) {
        return getLineAndOffsetAt(m_index + delta);
    }
    
    /**
     * Returns the String containing line number and offset information for a position
     * index within the content String object of the Source object.
     * 
     * @param index current position of the Source object
     * @return String containing line number and offset.
     */
    public String getLineAndOffsetAt(int index) {
        int line = 1;
        int column = 1;
        // Only chars before index are counted, capped at the content length; a negative index
        // gives "[1:1]". Example: "ab\ncd" at index 4 gives "[2:2]". A '\r' counts as a column.
        for (int i = 0; i < index && i < m_length; i++) {
            if ( isCharAt('\n', i) ) {
                line += 1;
                column = 1;
            }
            else {
                column += 1;
            }
        }
        return "[" + line + ":" + column + "]";
    }
    
    /**
     * Check whether the current index is still within bounds of the content String of
     * the Source object.
     * 
     * @return {@code true} if within bounds.
     */
    public boolean isActive() {
        return m_index < m_length;
    }
    
    /**
     * Check whether the current index is now out of bounds of the content of the Source
     * object.
     * 
     * @return {@code true} if out of bounds.
     */
    public boolean isDone() {
        return m_index >= m_length;
    }
    
    /**
     * Returns character from content at current index.
     * 
     * @return char
     */
    public char getChar() {
        return getCharAt(m_index);
    }
    
    /**
     * Returns character from content at current index plus the specified delta.
     * 
     * @param delta
     * 
     * @see getCharAt
     */
    public char getChar(int delta) {
        return getCharAt(m_index + delta);
    }
    
    /**
     * Returns character from content at specified index.
     * 
     * @param index
     * @return char at index position within content, or {@code (char) 0x0}
     */
    public char getCharAt(int index) {
        char c = 0;
        // Out-of-range positions read as 0, which isWhitespaceAt treats as whitespace; scanning
        // loops rely on this to stop at the end.
        if ( index >= 0 && index < m_length ) {
            c = m_content.charAt(index);
        }
        return c;
    }
    
    /**
     * Does the character at the current position within the Source object match the
     * char passed into the method?
     * 
     * @param c
     * @return {@code true} if match
     */
    public boolean isChar(char c) {
        return isCharAt(c, m_index);
    }
    
    /**
     * Does the character at the current position within the Source object plus delta
     * match the char passed into the method?
     * 
     * @param c
     * @param delta
     * @return {@code true} if match
     */
    public boolean isChar(char c, int delta) {
        return isCharAt(c, m_index + delta);
    }
    
    /**
     * Does the character at index position within the Source object match the
     * character passed into the method?
     * 
     * @param c
     * @param index
     * @return {@code true} if match
     */
    public boolean isCharAt(char c, int index) {
        return getCharAt(index) == c;
    }
    
    /**
     * Get String from content of Source object from current position to next whitespace.
     * 
     * @return String from content at current position to next whitespace <i>or</i> end of content.
     */
    public String getString() {
        // Starts at 1, so at least one char is returned even if the current char is whitespace.
        // Example: "abc def" at index 0 gives "abc".
        int length = 1;
        while ( !isWhitespace(length) && m_index + length < m_length ) {
            length++;
        }
        return getString(length);
    }
    
    /**
     * Get String from content of Source object of specified length from current position.
     * 
     * @param length
     * @return String of specified length from current position of content
     * 
     * @see getStringAt
     */
    public String getString(int length) {
        return getStringAt(length, m_index);
    }
    
    /**
     * Get String from content of Source object of defined length starting from the index
     * plus offset position.
     * 
     * @param length
     * @param offset
     * 
     * @see getStringAt
     */
    public String getString(int length, int offset) {
        return getStringAt(length, m_index + offset);
    }
    
    /**
     * Get String from content of Source object of specified length from specified index position.
     * 
     * @param length
     * @param index
     * @return String of specified length from index position of content, or {@code null} if invalid.
     */
    public String getStringAt(int length, int index) {
        String s = null;
        // A negative length gives null; a start outside the content, including m_length, gives "";
        // the end is clamped. Example: length 10 at index 5 of 8 chars gives the last 3.
        if ( length >= 0 ) {
            if ( index >= 0 && index < m_length ) {
                int endIndex = index + length;
                if ( endIndex > m_length ) {
                    endIndex = m_length;
                }
                s = m_content.substring(index, endIndex);
            }
            else {
                s = "";
            }
        }
        return s;
    }
    
    /**
     * Does the String at the current position within the content of the JSP match the
     * String passed into the method?
     * 
     * @param s
     */
    public boolean isString(String s) {
        return isStringAt(s, m_index);
    }
    
    /**
     * Does the String at the current position within the content of the JSP plus offset
     * {@code delta} match the String passed into the method?
     * 
     * @param s
     * @param delta
     */
    public boolean isString(String s, int delta) {
        return isStringAt(s, m_index + delta);
    }
    
    /**
     * Does the String at the specified index position within the content of the JSP match
     * the String passed into the method?
     * <p>
     * Checks for each character in the supplied String.
     * 
     * @param s
     * @param index
     */
    public boolean isStringAt(String s, int index) {
        // An empty s always matches; positions past the end compare against 0.
        boolean match = true;
        int i = 0;
        while ( i < s.length() && match ) {
            match = s.charAt(i) == getCharAt(index + i);
            i++;
        }
        return match;
    }
    
    /**
     * Return a directive matching the criteria from calculating the index of the
     * current position within the JSP content.
     * 
     * @see getDirectiveAt
     */
    public String getDirective() {
        return getDirectiveAt(m_index);
    }
    
    /**
     * Return a directive matching the criteria from calculating the current position
     * index within the content of the Source Object plus any delta value specified.
     * 
     * @param delta
     * 
     * @see getDirectiveAt
     */
    public String getDirective(int delta) {
        return getDirectiveAt(m_index + delta);
    }
    
    /**
     * Returns a String representing a directive starting at the position specified
     * and is terminated when a whitespace is found or a closing element.
     * 
     * @param index
     */
    public String getDirectiveAt(int index) {
        String s = null;
        // Null when starting on whitespace, on "%>", or out of range. Example: "page import=..."
        // gives "page".
        if ( !isWhitespaceAt(index) && !isElementCloseAt(index) ) {
            int length = 1;
            // No bound check needed: past the end reads as whitespace and stops the loop.
            while ( !isWhitespaceAt(index + length) && !isElementCloseAt(index + length) ) {
                length++;
            }
            s = getStringAt(length, index);
        }
        return s;
    }
    
    /**
     * Return String representation of the tag name at the current position.
     * 
     * @return tag name, or {@code null} if none.
     * 
     * @see getTagNameAt
     */
    public String getTagName() {
        return getTagNameAt(m_index);
    }
    
    /**
     * Return String representation of the tag name at the current position plus delta.
     * 
     * @param delta
     * @return tag name, or {@code null} if none.
     * 
     * @see getTagNameAt
     */
    public String getTagName(int delta) {
        return getTagNameAt(m_index + delta);
    }
    
    /**
     * Returns String value of tag name if not whitespace, no forward slash and no closing tag.
     * 
     * @param index
     */
    public String getTagNameAt(int index) {
        String s = null;
        // Stops at whitespace, '/', '>' or the end. Example: "jsp:include/>" gives "jsp:include".
        if ( !isWhitespaceAt(index) && !isCharAt('/', index) && !isCharAt('>', index) ) {
            int length = 1;
            while ( !isWhitespaceAt(index + length) && !isCharAt('/', index + length) && !isCharAt('>', index + length) && (index + length < m_length) ) {
                length++;
            }
            s = getStringAt(length, index);
        }
        return s;
    }
    
    /**
     * Returns String representation of the attribute name at the current position.
     * 
     * @return attribute name, or {@code null} if none.
     * 
     * @see getAttributeNameAt
     */
    public String getAttributeName() {
        return getAttributeNameAt(m_index);
    }
    
    /**
     * Returns String representation of the attribute name at the current position plus delta.
     * 
     * @param delta
     * @return attribute name, or {@code null} if none.
     * 
     * @see getAttributeNameAt
     */
    public String getAttributeName(int delta) {
        return getAttributeNameAt(m_index + delta);
    }
    
    /**
     * Returns String value of attribute name.
     * <p>
     * Terminates when whitespace, equals, or a closing element is found.
     * 
     * @param index
     */
    public String getAttributeNameAt(int index) {
        String s = null;
        // Stops at whitespace, '=', "%>" or the end. Example: "file=\"x\"" gives "file".
        if ( !isWhitespaceAt(index) && !isCharAt('=', index) ) {
            int length = 1;
            while ( !isWhitespaceAt(index + length) && !isCharAt('=', index + length) && !isStringAt("%>", index + length) && (index + length < m_length) ) {
                length++;
            }
            s = getStringAt(length, index);
        }
        return s;
    }
    
    /**
     * Returns String representation of the current value associated with an attribute.
     * 
     * @return String value of attribute
     * 
     * @see getAttributeValueAt
     */
    public String getAttributeValue() {
        return getAttributeValueAt(m_index);
    }
    
    /**
     * Returns String representation of the current value associated with an attribute.
     * 
     * @param delta
     * 
     * @see getAttributeValueAt
     */
    public String getAttributeValue(int delta) {
        return getAttributeValueAt(m_index + delta);
    }
    
    /**
     * Returns String value of attribute, including its quotes. Nested single and double
     * quotes and {@code <%= ... %>} expressions are tracked; terminates when the opening
     * quote is closed.
     * 
     * @param index
     */
    public String getAttributeValueAt(int index) {
        int length = 1;
        boolean safe = true;
        String rc = null;
        char stop = getCharAt(index);
        // Stack of open delimiters: a quote char for an open quote, '\0' for an open <%=
        // expression. The value ends when the stack empties.
        Stack st = new Stack();
        // Only a quoted value starts with a non-empty stack.
        if ( stop == '\'' || stop == '"' ) {
            st.push(new Character(stop));
        }
        do {
            // Track <%= ... %> expressions
            if ( isStringAt("<%=", index + length) ) {
                safe = false;
                st.push(new Character('\0'));
            }
            else if ( isStringAt("%>", index + length) && !safe ) {
                safe = true;
                st.pop();
            }
            char c = getCharAt(index + length);
            if ( c == '\'' || c == '"' ) {
                // A quote closes only if it matches the innermost open delimiter; inside an
                // expression the top is '\0', so quotes there open a nested level instead of
                // ending the value.
                if ( c == ((Character) st.peek()).charValue() ) {
                    st.pop();
                    length += 1;
                }
                else {
                    st.push(new Character(c));
                    length += 1;
                }
            }
            else if ( isStringAt("\\'", index + length) ) {
                length += 2;
            }
            else if ( isStringAt("\\\"", index + length) ) {
                length += 2;
            }
            else if ( isStringAt("\\\\", index + length) ) {
                length += 2;
            }
            else if ( isStringAt("%\\>", index + length) ) {
                length += 3;
            }
            else if ( isStringAt("<\\%", index + length) ) {
                length += 3;
            }
            else {
                length += 1;
            }
        } while ( !st.empty() && index + length < m_length );
        // The result includes both quotes. Example: "a" quoted gives length 3: the opening quote
        // is pushed, 'a' advances, the matching quote pops and the loop ends.
        rc = getStringAt(length, index);
        return rc;
    }
    
    /**
     * Return the first occurrence (within the Source object) of the specified char
     * from the current index position.
     * <p>
     * There are no sanity checks to cover the case when the index is outside of the
     * bounds of the content of the Source object.
     * 
     * @param c
     * @return index position of first occurrence of the char
     * 
     * @see indexOf(char c, int from)
     */
    public int indexOf(char c) {
        return indexOf(c, m_index);
    }
    
    /**
     * Return the first occurrence (within the Source object) of the specified char
     * from the position index value passed into the method.
     * <p>
     * There are no sanity checks to cover the case when the index is outside of the
     * bounds of the content of the Source object.
     * 
     * @param c the char to be found
     * @param from the position in the content to start from
     * @return index position of first occurrence of the char
     */
    public int indexOf(char c, int from) {
        // String.indexOf rules apply: -1 if not found, a negative start counts as 0, a start past
        // the end gives -1.
        return m_content.indexOf(c, from);
    }
    
    /**
     * Return the first occurrence (within the Source object) of the specified {@link String}
     * from the current index position.
     * <p>
     * There are no sanity checks to cover the case when the index is outside of the
     * bounds of the JSP content.
     * 
     * @param string String value to be found.
     * @return index position of first occurrence of the String.
     * 
     * @see indexOf(String string, int from)
     */
    public int indexOf(String string) {
        return indexOf(string, m_index);
    }
    
    /**
     * Return the first occurrence (within the Source object) of the specified {@link String}
     * from the position index value passed into the method.
     * <p>
     * There are no sanity checks to cover the case when the index is outside of the
     * bounds of the JSP content.
     * 
     * @param string String value to be found
     * @param from position index to start search in content
     * @return index position of first occurrence of the String
     */
    public int indexOf(String string, int from) {
        return m_content.indexOf(string, from);
    }
    
    /**
     * Is there whitespace at the current index position in the content of the JSP?
     * 
     * @return {@code true} if whitespace at current position.
     */
    public boolean isWhitespace() {
        return isWhitespaceAt(m_index);
    }
    
    /**
     * Is there whitespace at the current index position plus {@code delta} value?
     * 
     * @param delta
     * @return {@code true} if whitespace at current position calculated by {@code delta}.
     */
    public boolean isWhitespace(int delta) {
        return isWhitespaceAt(m_index + delta);
    }
    
    /**
     * Is there whitespace at the index position in the content of the JSP?
     * <p>
     * Recognises non-printing characters such as line feeds.
     * 
     * @param index
     */
    public boolean isWhitespaceAt(int index) {
        // Any char at or below space counts, including control chars and the 0 returned for
        // out-of-range positions.
        return getCharAt(index) <= ' ';
    }
    
    /**
     * While the current index position is pointing to a whitespace, advance the index to
     * the next position.
     */
    public void skipWhitespace() {
        // The bound check is what ends the loop at the end of content, since positions past it
        // also read as whitespace.
        while ( isWhitespace() && m_index < m_length ) {
            m_index += 1;
        }
    }
    
    /** Is there a long tag opening at the current index position? */
    public boolean isElementOpen() {
        return isElementOpenAt(m_index);
    }
    
    /** Is there a long tag opening at the current index position plus delta? */
    public boolean isElementOpen(int delta) {
        return isElementOpenAt(m_index + delta);
    }
    
    /**
     * Is there a long tag opening ({@code &lt;%}) at index position?
     * 
     * @param index
     * @return {@code true} if long tag opening found.
     */
    public boolean isElementOpenAt(int index) {
        return isStringAt(SYNTAX_ELEMENT_OPEN, index);
    }
    
    /** Is there a long tag closing at the current index position? */
    public boolean isElementClose() {
        return isElementCloseAt(m_index);
    }
    
    /** Is there a long tag closing at the current index position plus delta? */
    public boolean isElementClose(int delta) {
        return isElementCloseAt(m_index + delta);
    }
    
    /**
     * Is there a long tag closing ({@code %&gt;}) at index position?
     * 
     * @param index
     * @return {@code true} if long tag closing found.
     */
    public boolean isElementCloseAt(int index) {
        return isStringAt(SYNTAX_ELEMENT_CLOSE, index);
    }
    
    /** Is there a comment opening at the current index position? */
    public boolean isCommentOpen() {
        return isCommentOpenAt(m_index);
    }
    
    /** Is there a comment opening at the current index position plus delta? */
    public boolean isCommentOpen(int delta) {
        return isCommentOpenAt(m_index + delta);
    }
    
    /**
     * Is there a comment opening ({@code &lt;%--}) at index position?
     * 
     * @param index
     * @return {@code true} if comment opening found.
     */
    public boolean isCommentOpenAt(int index) {
        return isStringAt(SYNTAX_COMMENT_OPEN, index);
    }
    
    /** Is there an action start open (ie. &lt;ns:name) at the current index position? */
    public boolean isActionBeginOpen() {
        return isActionBeginOpenAt(m_index);
    }
    
    /** Is there an action start open (ie. &lt;ns:name) at the current index position plus delta? */
    public boolean isActionBeginOpen(int delta) {
        return isActionBeginOpenAt(m_index + delta);
    }
    
    /**
     * Is there an action start open (ie. &lt;ns:name) at index position?
     * <p>
     * Internal colon cannot be at the start or end of the namespace value.
     * 
     * @param index
     * @return {@code true} if action start open found.
     * 
     * @see isActionEndOpenAt
     */
    public boolean isActionBeginOpenAt(int index) {
        boolean rc = false;
        if ( isCharAt('<', index) ) {
            int idx = 0;
            int len = 0;
            int j = 1;
            // Scans the name after '<' up to whitespace, '/', '>' or the end; idx ends up at the
            // last colon, counted from '<'.
            while ( !isWhitespaceAt(index + j) && !isCharAt('/', index + j) && !isCharAt('>', index + j) && (index + j < m_length) ) {
                len = len + 1;
                if ( isCharAt(':', index + j) ) {
                    idx = j;
                }
                j = j + 1;
            }
            // Colon must not be the first name char (idx > 1) nor the last (idx < len), and the
            // name needs at least 3 chars. Example: "<ns:x>" has idx 3, len 4, so true; "<a:>"
            // fails.
            if ( (idx > 1) && (len > 2) && (idx < len) ) {
                rc = true;
            }
        }
        return rc;
    }
    
    /** Is there an action end open (ie. &lt;/ns:name) at the current index position? */
    public boolean isActionEndOpen() {
        return isActionEndOpenAt(m_index);
    }
    
    /** Is there an action end open (ie. &lt;/ns:name) at the current index position plus delta? */
    public boolean isActionEndOpen(int delta) {
        return isActionEndOpenAt(m_index + delta);
    }
    
    /**
     * Is there an action end open (ie. &lt;/ns:name) at index position?
     * <p>
     * Internal colon cannot be at the start or end of the namespace value.
     * 
     * @param index
     * @return {@code true} if action end open found.
     * 
     * @see isActionBeginOpenAt
     */
    public boolean isActionEndOpenAt(int index) {
        boolean rc = false;
        if ( isCharAt('<', index) && isCharAt('/', index + 1) ) {
            int idx = 0;
            int len = 0;
            // Name starts after "</"; unlike the begin form, '/' does not end the scan.
            int j = 2;
            while ( !isWhitespaceAt(index + j) && !isCharAt('>', index + j) && (index + j < m_length) ) {
                len = len + 1;
                if ( isCharAt(':', index + j) ) {
                    idx = j;
                }
                j = j + 1;
            }
            // With names starting at 2, idx > 2 keeps the colon off the first char and idx <= len
            // keeps it off the last. Example: "</ns:x>" has idx 4, len 4, so true.
            if ( (idx > 2) && (len > 2) && (idx <= len) ) {
                rc = true;
            }
        }
        return rc;
    }
    
    /** Is there an action close (ie. &gt; or /&gt;) at the current index position? */
    public boolean isActionClose() {
        return isActionCloseAt(m_index);
    }
    
    /** Is there an action close (ie. &gt; or /&gt;) at the current index position plus delta? */
    public boolean isActionClose(int delta) {
        return isActionCloseAt(m_index + delta);
    }
    
    /** Is there an action close (ie. &gt; or /&gt;) found at the specified index position? */
    public boolean isActionCloseAt(int index) {
        return isCharAt('>', index) || isStringAt("/>", index);
    }
    
    /**
     * String representation of this source object.
     * 
     * @see Object#toString
     */
    public String toString() {
        return getClass().getName() + "[length=" + getLength() + "]";
    }

}
