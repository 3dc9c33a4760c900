/*
 * Supplies bean info for Price with the properties amount and counts, and attaches to amount an
 * editor that converts between decimal text and whole cents.
 */
package jsp;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditorSupport;
import java.beans.SimpleBeanInfo;

/** Declares the editor of Price's amount: the text "1.25" stands for 125 cents. */
public class PriceBeanInfo extends SimpleBeanInfo
{
    public static class Editor extends PropertyEditorSupport
    {
        public void setAsText(String text)
        {
            // "1.25" parses to 1.25f, and multiplying by 100 and rounding gives 125.
            setValue(Integer.valueOf(Math.round(Float.parseFloat(text) * 100)));
        }

        public String getAsText()
        {
            int cents = ((Integer)getValue()).intValue();
            // Cents below 10 get a leading zero, so 105 reads "1.05" and 125 reads "1.25".
            return cents / 100 + "." + (cents % 100 < 10 ? "0" : "") + cents % 100;
        }
    }

    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try
        {
            PropertyDescriptor amount = new PropertyDescriptor("amount", Price.class);
            amount.setPropertyEditorClass(Editor.class);
            return new PropertyDescriptor[] { amount, new PropertyDescriptor("counts", Price.class) };
        }
        catch (IntrospectionException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
