/*
 * Holds one servlet declaration read from a servlet element: its name, its class or JSP file, its
 * load-on-startup value, its run-as identity and its security role references. The element
 * constructor runs initialize, which first lets AbstractDescriptor read the shared fields. It then
 * reads the servlet's own child elements through the setters, so parsed input passes the same name
 * and class checks as direct calls. The descriptor's key is its name, and ServletDescriptors looks
 * it up by that key.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.util.ClassUtils;
import com.hp.mw.common.xml.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A servlet declaration (the web.xml "servlet" element).
 */
public class ServletDescriptor extends AbstractDescriptor implements KeyedObject
{
    public static final String CLASS = ServletDescriptor.class.getName();

    private static final String MESSAGE_INVALID_SERVLET_NAME = "invalidServletName";
    private static final String MESSAGE_INVALID_SERVLET_CLASS = "invalidServletClass";

    private String m_name = null;
    private String m_className = null;
    private String m_jspFile = null;
    private int m_loadOnStartup = -1;
    private RunAs m_runAs = null;
    private SecurityRoleReferences m_securityRoleReferences = null;

    /**
     * A name is valid only when it is non-null and non-empty; setName accepts null separately, so
     * null means unset while an empty string is rejected.
     */
    public static boolean isValidName(final String servletName)
    {
        return (servletName != null && servletName.length() > 0);
    }

    public static boolean isValidClassName(final String servletClass)
    {
        return (ClassUtils.isValidClassName(servletClass));
    }

    public ServletDescriptor(DeploymentDescriptor dd)
    {
        super(dd);
    }

    /**
     * Reads a "servlet" element of hp-web.xml or of the service configuration.
     */
    public ServletDescriptor(DeploymentDescriptor dd, Element element)
    {
        super(dd);
        initialize(element);
    }

    protected void initialize(Element element)
    {
        super.initialize(element);
        // If the name or class text fails validation, setName or setClassName throws
        // LocalizedIllegalArgumentException, and the exception escapes the constructor.
        setName(DomUtils.getTextFromTagName(element, "servlet-name"));
        setClassName(DomUtils.getTextFromTagName(element, "servlet-class"));
        setJspFile(DomUtils.getTextFromTagName(element, "jsp-file"));

        // A missing load-on-startup element leaves the default of -1, so the servlet is not loaded
        // at startup. Text that is not an integer, such as "yes", falls back to 1, which is
        // positive and so loads it at startup.
        String loadOnStartup = DomUtils.getTextFromTagName(element, "load-on-startup");
        if (loadOnStartup != null)
        {
            try
            {
                setLoadOnStartup(Integer.parseInt(loadOnStartup));
            }
            catch (NumberFormatException e)
            {
                setLoadOnStartup(1);
            }
        }

        // Only direct children are scanned, and text and comment nodes are skipped. A later run-as
        // element replaces an earlier one.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            Element child = (Element) node;
            if (child.getTagName().equals("run-as"))
            {
                setRunAs(new RunAs(getDeploymentDescriptor(), child));
            }
            else if (child.getTagName().equals("security-role-ref"))
            {
                // The store is created on the first security-role-ref, so
                // getSecurityRoleReferences returns null for a servlet that declares none and was
                // given none through the setter.
                if (m_securityRoleReferences == null)
                {
                    setSecurityRoleReferences(new SecurityRoleReferences(getDeploymentDescriptor()));
                }
                // The deployment descriptor builds the SecurityRoleReference from the element, and
                // it is stored under its key, the role name.
                m_securityRoleReferences.putSecurityRoleReference(getDeploymentDescriptor().getSecurityRoleReference(child));
            }
        }
    }

    /**
     * The logical name of the servlet.
     */
    public void setName(String name)
    {
        // Null is allowed, so a missing servlet-name leaves the name unset; any other value must
        // pass isValidName.
        if (name == null || isValidName(name))
        {
            m_name = name;
        }
        else
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_SERVLET_NAME, name);
        }
    }

    public String getName()
    {
        return (m_name);
    }

    public String getKey()
    {
        return (getName());
    }

    /**
     * The fully qualified class name of the servlet; null if it is a JSP file.
     */
    public void setClassName(String className)
    {
        // Null is allowed for a servlet defined by a JSP file; a non-null name must pass
        // ClassUtils.isValidClassName.
        if (className == null || isValidClassName(className))
        {
            m_className = className;
        }
        else
        {
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_SERVLET_CLASS, className);
        }
    }

    public String getClassName()
    {
        return (m_className);
    }

    /**
     * The web application path of the JSP page that is the servlet.
     */
    public void setJspFile(String jspFile)
    {
        m_jspFile = jspFile;
    }

    public String getJspFile()
    {
        return (m_jspFile);
    }

    /**
     * The servlet is loaded when the application starts if this is positive.
     */
    public void setLoadOnStartup(int loadOnStartup)
    {
        // There is no range check: zero and negative values are kept as given.
        m_loadOnStartup = loadOnStartup;
    }

    public int getLoadOnStartup()
    {
        return (m_loadOnStartup);
    }

    public void setRunAs(RunAs runAs)
    {
        m_runAs = runAs;
    }

    public RunAs getRunAs()
    {
        return (m_runAs);
    }

    public void setSecurityRoleReferences(SecurityRoleReferences securityRoleReferences)
    {
        m_securityRoleReferences = securityRoleReferences;
    }

    public SecurityRoleReferences getSecurityRoleReferences()
    {
        return (m_securityRoleReferences);
    }

    public String toString()
    {
        return (new StringBuffer().append(this.getClass().getName())
            .append("[deploymentDescriptor=").append(getDeploymentDescriptor())
            .append(", smallIcon=").append(getSmallIcon())
            .append(", largeIcon=").append(getLargeIcon())
            .append(", name=").append(getName())
            .append(", displayName=").append(getDisplayName())
            .append(", description=").append(getDescription())
            .append(", className=").append(getClassName())
            .append(", jspFile=").append(getJspFile())
            .append(", loadOnStartup=").append(getLoadOnStartup())
            .append(", runAs=").append(getRunAs())
            .append(", securityRoleReferences=").append(getSecurityRoleReferences())
            .append(", parameters=").append(getInitParameters())
            .append("]").toString());
    }
}
