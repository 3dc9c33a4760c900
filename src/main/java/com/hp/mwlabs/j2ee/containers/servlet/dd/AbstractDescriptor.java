package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.xml.DomUtils;

import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class implements descriptor.
 */
public abstract class AbstractDescriptor extends AbstractDeploymentEntity implements Descriptor
{
    /**
       Small icon name string.
    */
    private String m_smallIcon = null;

    /**
       Large icon name string.
    */
    private String m_largeIcon = null;

    /**
       Display name string.
    */
    private String m_displayName = null;

    /**
       Description string.
    */
    private String m_description = null;

    /**
       Initialization parameters.
       @associates <{com.hp.mwlabs.j2ee.containers.servlet.dd.InitParameter}>
    */
    private InitParameters m_parameters;

    /**
       Icon element name.
    */
    private static final String ICON = "icon";

    /**
       Small icon element name.
    */
    private static final String SMALL_ICON = "small-icon";

    /**
       Large icon element name.
    */
    private static final String LARGE_ICON = "large-icon";

    /**
       DisplayName element name.
    */
    private static final String DISPLAY_NAME = "display-name";

    /**
       Description element name.
    */
    private static final String DESCRIPTION = "description";

    /**
       Initialization parameter element name.
    */
    private static final String INIT_PARAMETER = "init-param";

    /**
       This methods sets small icon.
       @param smallIcon small icon string.
    */    
    public void setSmallIcon(String smallIcon)
    {
        m_smallIcon = smallIcon;
    }

    /**
       This methods returns small icon.
       @return small icon string.
    */    
    public String getSmallIcon()
    {
        return m_smallIcon;
    }

    /**
       This methods sets large icon.
       @param largeIcon large icon string.
    */    
    public void setLargeIcon(String largeIcon)
    {
        m_largeIcon = largeIcon;
    }

    /**
       This methods returns large icon.
       @return large icon string.
    */    
    public String getLargeIcon()
    {
        return m_largeIcon;
    }

    /**
       This methods sets display name.
       @param displayName display name string.
    */    
    public void setDisplayName(String displayName)
    {
        m_displayName = displayName;
    }

    /**
       This methods returns display name.
       @return display name string.
    */    
    public String getDisplayName()
    {
        return m_displayName;
    }

    /**
       This methods sets description.
       @param description description string.
    */    
    public void setDescription(String description)
    {
        m_description = description;
    }

    /**
       This methods returns description.
       @return description string.
    */    
    public String getDescription()
    {
        return m_description;
    }

    /**
       This methods sets init parameters.
       @param initParameters init parameters.
    */    
    public void setInitParameters(InitParameters initParameters)
    {
        m_parameters = initParameters;
    }

    /**
       This methods returns init parameters.
       @return init parameters.
    */    
    public InitParameters getInitParameters()
    {
        return m_parameters;
    }

    /**
       This method initializes an object with data from a Dom Element.

       @param element descriptor element.
    */    
    protected void initialize(Element element)
    {
        Element iconElement = DomUtils.getFirstChildElementByTagName(element, ICON);
        if (iconElement != null)
        {
            setSmallIcon(DomUtils.getTextFromTagName(iconElement, SMALL_ICON));
            setLargeIcon(DomUtils.getTextFromTagName(iconElement, LARGE_ICON));
        }
        
        setDisplayName(DomUtils.getTextFromTagName(element, DISPLAY_NAME));
        setDescription(DomUtils.getTextFromTagName(element, DESCRIPTION));

        // Load init parameters.
        Enumeration itParameters = DomUtils.getChildrenWithTagName(element, INIT_PARAMETER);
        while(itParameters.hasMoreElements())
        {
            Node child = (Node) itParameters.nextElement();
            if (child.getNodeType() != Node.ELEMENT_NODE)
            {                
                continue;
            }        
            InitParameter parameter = new InitParameter(getDeploymentDescriptor(), (Element) child);
            m_parameters.putInitParameter(parameter);
        }
    }        

    /**
       This method returns string representation of this object.
       @return string representation of this object.
    */    
    public String toString()
    {
        return (getClass().getName() + "[" +
                "deploymentDescriptor=" + getDeploymentDescriptor() +
                ", smallIcon=" + getSmallIcon() +
                ", largeIcon=" + getLargeIcon() +
                ", displayName=" + getDisplayName() +
                ", description=" + getDescription() +
                ", parameters=" + getInitParameters() +
                "]");
    }

    /**
       This constructor creates AbstractDescriptor.
       @param deploymentDescriptor deployment descriptor parent.
    */    
    public AbstractDescriptor(DeploymentDescriptor deploymentDescriptor)
    {
        super(deploymentDescriptor);
        m_parameters = new InitParameters(deploymentDescriptor);
    }    

    /**
       This constructor creates AbstractDescriptor and loads it with
       data from a Dom Element.

       @param deploymentDescriptor deployment descriptor parent.
       @param element descriptor element.
    */    
    public AbstractDescriptor(DeploymentDescriptor deploymentDescriptor, Element element)
    {
        this(deploymentDescriptor);
        initialize(element);
    }

    /**
       This constructor creates AbstractDescriptor.
    */    
    public AbstractDescriptor()
    {
        this(null);
    }

    /**
       Name of this class.
    */    
    public static final String CLASS = AbstractDescriptor.class.getName();
}
