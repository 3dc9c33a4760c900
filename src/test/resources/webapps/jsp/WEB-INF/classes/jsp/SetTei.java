/*
 * Declares, once the tag has ended, a new String scripting variable whose name is the tag's var
 * attribute.
 */
package jsp;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class SetTei extends TagExtraInfo
{
    public VariableInfo[] getVariableInfo(TagData data)
    {
        return new VariableInfo[] { new VariableInfo(data.getAttributeString("var"), "java.lang.String", true, VariableInfo.AT_END) };
    }
}
