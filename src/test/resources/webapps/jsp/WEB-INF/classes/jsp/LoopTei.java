/*
 * Declares the scripting variable i as a new Integer that is visible only inside the tag's body.
 */
package jsp;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class LoopTei extends TagExtraInfo
{
    public VariableInfo[] getVariableInfo(TagData data)
    {
        return new VariableInfo[] { new VariableInfo("i", "java.lang.Integer", true, VariableInfo.NESTED) };
    }
}
