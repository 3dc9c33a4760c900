package jsp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.ValidationMessage;

/** Rejects a page whose XML view contains the word "forbidden" or is no well-formed UTF-8; an empty array means no errors. */
public class ForbiddenValidator extends TagLibraryValidator
{
    public ValidationMessage[] validate(String prefix, String uri, PageData page)
    {
        try (InputStream in = page.getInputStream())
        {
            // Unlike new String, this decoder throws on malformed input, and the IOException
            // handler below turns that into a message.
            boolean bad = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(in.readAllBytes())).toString().contains("forbidden");
            // The null id ties the message to no element.
            return bad ? new ValidationMessage[] { new ValidationMessage(null, "forbidden word") } : new ValidationMessage[0];
        }
        catch (IOException e)
        {
            return new ValidationMessage[] { new ValidationMessage(null, e.toString()) };
        }
    }
}
