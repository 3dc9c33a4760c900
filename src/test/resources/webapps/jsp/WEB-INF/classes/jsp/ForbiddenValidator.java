package jsp;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.ValidationMessage;

/** Rejects a page whose XML view contains the word "forbidden". */
public class ForbiddenValidator extends TagLibraryValidator
{
    public ValidationMessage[] validate(String prefix, String uri, PageData page)
    {
        try (InputStream in = page.getInputStream())
        {
            boolean bad = new String(in.readAllBytes(), "UTF-8").contains("forbidden");
            return bad ? new ValidationMessage[] { new ValidationMessage(null, "forbidden word") } : null;
        }
        catch (IOException e)
        {
            return new ValidationMessage[] { new ValidationMessage(null, e.toString()) };
        }
    }
}
