/*
 * Runs a buffered body loop: doStartTag sets i to 1, doAfterBody increments it and repeats while
 * it does not exceed times, and doEndTag writes the whole buffered body once, upper-cased, to the
 * enclosing writer.
 */
package jsp;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** Repeats its body times times with the scripting variable i = 1..times, and writes it in upper case. */
public class LoopTag extends BodyTagSupport
{
    private int m_times;
    private int m_i;

    public void setTimes(int times)
    {
        m_times = times;
    }

    public int doStartTag()
    {
        m_i = 1;
        pageContext.setAttribute("i", Integer.valueOf(m_i));
        // With times at 0 or less the body is skipped and no body content is created, which is why
        // doEndTag checks for null.
        return m_times > 0 ? EVAL_BODY_BUFFERED : SKIP_BODY;
    }

    public int doAfterBody()
    {
        pageContext.setAttribute("i", Integer.valueOf(++m_i));
        // For times 3 the body runs with i at 1, 2 and 3; after the third pass i becomes 4 and the
        // loop stops.
        return m_i <= m_times ? EVAL_BODY_AGAIN : SKIP_BODY;
    }

    public int doEndTag() throws JspException
    {
        try
        {
            if (bodyContent != null)
            {
                bodyContent.getEnclosingWriter().print(bodyContent.getString().toUpperCase());
            }
        }
        catch (IOException e)
        {
            throw new JspException(e.getMessage());
        }
        return EVAL_PAGE;
    }
}
