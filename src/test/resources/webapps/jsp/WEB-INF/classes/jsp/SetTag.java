package jsp;

import javax.servlet.jsp.tagext.TagSupport;

/** Sets the page attribute var to text at its end. */
public class SetTag extends TagSupport
{
    private String m_var;
    private String m_text;

    public void setVar(String var)
    {
        m_var = var;
    }

    public void setText(String text)
    {
        m_text = text;
    }

    public int doEndTag()
    {
        // Set at the end tag, which matches the AT_END scope that SetTei declares for the same
        // name.
        pageContext.setAttribute(m_var, m_text);
        return EVAL_PAGE;
    }
}
