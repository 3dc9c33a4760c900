/*
 * A tag that writes "Hello " and its name attribute to the page output at its start and skips its
 * body; an IOException from the writer is rethrown as a JspException that carries only the
 * message.
 */
package jsp;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class HelloTag extends TagSupport
{
    private String m_name;

    public void setName(String name)
    {
        m_name = name;
    }

    public int doStartTag() throws JspException
    {
        try
        {
            pageContext.getOut().print("Hello " + m_name);
        }
        catch (IOException e)
        {
            throw new JspException(e.getMessage());
        }
        return SKIP_BODY;
    }
}
