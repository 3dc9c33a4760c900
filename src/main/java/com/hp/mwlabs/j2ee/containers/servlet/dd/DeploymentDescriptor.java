/*
 * Builds an in-memory model of a web application deployment descriptor from a DOM document whose
 * root element must be web-app. The Document constructor stores the document, then initialize
 * walks the root's element children in document order and hands each tag to a process method. That
 * method builds a child object, enforces required, duplicate and mutually exclusive subelements,
 * and stores the result in one of the keyed stores created by the no-argument constructor.
 * validate then checks that role names used in auth constraints are declared security roles.
 * Malformed structure raises LocalizedIllegalArgumentException, and missing roles raise
 * DeploymentDescriptorException. Getters expose the stores, merge helpers fold in another
 * descriptor's data, and a jar-to-extracted-location map can redirect tag library locations ending
 * in .jar.
 */
package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.net.PathUtils;
import com.hp.mwlabs.j2ee.containers.deployment.ComponentDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.DeploymentDescriptorException;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarFile;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NamingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * The deployment descriptor for a web application.
 */
public class DeploymentDescriptor extends AbstractDescriptor implements ComponentDescriptor
{

      /**
       * Passed as the first argument of the exceptions thrown below, together with a message key
       * and its arguments, so each message can be looked up against this class name.
       */
      public static final String CLASS = DeploymentDescriptor.class.getName();

    /**
     * Tag names of the direct children of web-app that initialize accepts. Any other child tag
     * under web-app is rejected with MESSAGE_NOT_ALLOWED_ELEMENT. Matching uses String.equals on
     * Element.getTagName, so it is case-sensitive and compares the qualified name, prefix
     * included.
     */
    private static final String  TAGNAME_WEB_APP                          =  "web-app";
    private static final String  TAGNAME_ICON                             =  "icon";
    private static final String  TAGNAME_DISPLAY_NAME                     =  "display-name";
    private static final String  TAGNAME_DESCRIPTION                      =  "description";
    private static final String  TAGNAME_DISTRIBUTABLE                    =  "distributable";
    private static final String  TAGNAME_CONTEXT_PARAM                    =  "context-param";
    private static final String  TAGNAME_FILTER                           =  "filter";
    private static final String  TAGNAME_FILTER_MAPPING                   =  "filter-mapping";
    private static final String  TAGNAME_LISTENER                         =  "listener";
    private static final String  TAGNAME_SERVLET                           = "servlet";
    private static final String  TAGNAME_SERVLET_MAPPING                  =  "servlet-mapping";
    private static final String  TAGNAME_SESSION_CONFIG                   =  "session-config";
    private static final String  TAGNAME_MIME_MAPPING                     =  "mime-mapping";
    private static final String  TAGNAME_WELCOME_FILE_LIST                =  "welcome-file-list";
    private static final String  TAGNAME_ERROR_PAGE                       =  "error-page";
    private static final String  TAGNAME_TAGLIB                           =  "taglib";
    private static final String  TAGNAME_RESOURCE_ENV_REF                =  "resource-env-ref";
    private static final String  TAGNAME_RESOURCE_REF                     =  "resource-ref";
    private static final String  TAGNAME_SECURITY_CONSTRAINT              =  "security-constraint";
    private static final String  TAGNAME_LOGIN_CONFIG                     =  "login-config";
    private static final String  TAGNAME_SECURITY_ROLE                    =  "security-role";
    private static final String  TAGNAME_ENV_ENTRY                        =  "env-entry";
    private static final String  TAGNAME_EJB_REF                          =  "ejb-ref";
    private static final String  TAGNAME_EJB_LOCAL_REF                    =  "ejb-local-ref";

    /**
     * The only two children allowed inside an icon element; processIcon rejects anything else.
     */
    private static final String  TAGNAME_SMALL_ICON                       =  "small-icon";
    private static final String  TAGNAME_LARGE_ICON                       =  "large-icon";

    /**
     * Tag names of nested subelements. Several are shared by more than one parent, for example
     * role-name is read by security-role, auth-constraint, run-as and security-role-ref, and
     * url-pattern by filter-mapping, servlet-mapping and web-resource-collection.
     */
    private static final String  TAGNAME_PARAM_NAME                       =  "param-name";
    private static final String  TAGNAME_PARAM_VALUE                      =  "param-value";
    private static final String  TAGNAME_FILTER_NAME                      =  "filter-name";
    private static final String  TAGNAME_FILTER_CLASS                     =  "filter-class";
    private static final String  TAGNAME_URL_PATTERN                      =  "url-pattern";
    private static final String  TAGNAME_SERVLET_NAME                     =  "servlet-name";
    private static final String  TAGNAME_LISTENER_CLASS                   =  "listener-class";
    private static final String  TAGNAME_SERVLET_CLASS                    =  "servlet-class";
    private static final String  TAGNAME_JSP_FILE                         =  "jsp-file";
    private static final String  TAGNAME_LOAD_ON_STARTUP                  =  "load-on-startup";
    private static final String  TAGNAME_SECURITY_ROLE_REF                =  "security-role-ref";
    private static final String  TAGNAME_INIT_PARAM                       =  "init-param";
    private static final String  TAGNAME_SESSION_TIMEOUT                  =  "session-timeout";
    private static final String  TAGNAME_EXTENSION                        =  "extension";
    private static final String  TAGNAME_MIME_TYPE                        =  "mime-type";
    private static final String  TAGNAME_WELCOME_FILE                     =  "welcome-file";
    private static final String  TAGNAME_TAGLIB_URI                       =  "taglib-uri";
    private static final String  TAGNAME_TAGLIB_LOCATION                  =  "taglib-location";
    private static final String  TAGNAME_ROLE_NAME                        =  "role-name";
    private static final String  TAGNAME_ROLE_LINK                        =  "role-link";
    private static final String  TAGNAME_ERROR_CODE                       =  "error-code";
    private static final String  TAGNAME_EXCEPTION_TYPE                   =  "exception-type";
    private static final String  TAGNAME_LOCATION                         =  "location";
    private static final String  TAGNAME_RES_REF_NAME                    =  "res-ref-name";
    private static final String  TAGNAME_RES_TYPE                         =  "res-type";
    private static final String  TAGNAME_RES_AUTH                        =  "res-auth";
    private static final String  TAGNAME_RES_ENV_REF_NAME               =  "res-env-ref-name";
    private static final String  TAGNAME_RES_ENV_REF_TYPE               =  "res-env-ref-type";
    private static final String  TAGNAME_WEB_RESOURCE_COLLECTION          =  "web-resource-collection";
    private static final String  TAGNAME_AUTH_CONSTRAINT                  =  "auth-constraint";
    private static final String  TAGNAME_USER_DATA_CONSTRAINT             =  "user-data-constraint";
    private static final String  TAGNAME_WEB_RESOURCE_NAME                =  "web-resource-name";
    private static final String  TAGNAME_HTTP_METHOD                      =  "http-method";
    private static final String  TAGNAME_TRANSPORT_GUARANTEE              =  "transport-guarantee";
    private static final String  TAGNAME_AUTH_METHOD                      =  "auth-method";
    private static final String  TAGNAME_REALM_NAME                       =  "realm-name";
    private static final String  TAGNAME_FORM_LOGIN_CONFIG                =  "form-login-config";
    private static final String  TAGNAME_FORM_LOGIN_PAGE                 =  "form-login-page";
    private static final String  TAGNAME_FORM_ERROR_PAGE                 =  "form-error-page";
    private static final String  TAGNAME_ENV_ENTRY_NAME                  =  "env-entry-name";
    private static final String  TAGNAME_ENV_ENTRY_VALUE                 =  "env-entry-value";
    private static final String  TAGNAME_ENV_ENTRY_TYPE                 =  "env-entry-type";
    private static final String  TAGNAME_RUN_AS                          = "run-as";
                                         
    /**
     * Passed on its own, with no further arguments, when the document's root element is not
     * web-app. Unlike the keys below, it is an int.
     */
    private static final int     MESSAGE_NOT_WEB_APP                      =  5;
    /**
     * Message keys for the exceptions. Each is thrown together with the offending tag name, value
     * or parent tag as arguments; for example, MESSAGE_NOT_ALLOWED_ELEMENT carries the unexpected
     * tag and the tag of the parent that rejected it.
     */
    private static final String  MESSAGE_NOT_ALLOWED_ELEMENT              =  "notAllowedElement";
    private static final String  MESSAGE_MISSING_PCDATA                   =  "missingPCDATA";
    private static final String  MESSAGE_DUPLICATE_ELEMENT                =  "duplicateElement";
    private static final String  MESSAGE_MISSING_ELEMENT                  =  "missingElement";
    private static final String  MESSAGE_ALREADY_HAVE_INIT                =  "alreadyHaveInit";
    private static final String  MESSAGE_ALREADY_HAVE_FILTER              =  "alreadyHaveFilter";
    private static final String  MESSAGE_EXCLUSIVE_ELEMENTS              =  "exclusiveElements";
    private static final String  MESSAGE_NEED_ONE_ELEMENT                 =  "needOneElement";
    private static final String  MESSAGE_DUPLICATE_FILTER_MAPPING         =  "duplicateFilterMapping";
    private static final String  MESSAGE_DUPLICATE_LISTENER_CLASS          = "duplicateListenerClass";
    private static final String  MESSAGE_DUPLICATE_SEC_ROLE                = "duplicateSecurityRole";
    private static final String  MESSAGE_DUPLICATE_SERVLET                 =  "duplicateServlet";
    private static final String  MESSAGE_DUPLICATE_SERVLET_MAPPING       =  "duplicateServletMapping";
    private static final String  MESSAGE_DUPLICATE_MIME_MAPPING          =  "duplicateMimeMapping";
    private static final String  MESSAGE_DUPLICATE_WELCOME_FILE          =  "duplicateWelcomeFile";
    private static final String  MESSAGE_EMPTY_WELCOME_LIST                =  "emptyWelcomeList";
    private static final String  MESSAGE_INVALID_ERROR_CODE              =  "invalidErrorCode";
    private static final String  MESSAGE_DUPLICATE_ERROR_PAGE             =  "duplicateErrorPage";
    private static final String  MESSAGE_DUPLICATE_TAG_LIB                =  "duplicateTagLib";
    private static final String  MESSAGE_DUPLICATE_RES_REF               = "duplicateResRef";
    private static final String  MESSAGE_DUPLICATE_RES_ENV_REF           = "duplicateResEnvRef";
    private static final String  MESSAGE_DUPLICATE_WEB_RES                = "duplicateWebRes";
    private static final String  MESSAGE_EMPTY_WEB_RES_LIST               = "emptyWebResList";
    private static final String  MESSAGE_DUPLICATE_WEB_RES_URL            = "duplicateWebResURL";
    private static final String  MESSAGE_DUPLICATE_WEB_RES_METHOD         = "duplicateWebResMethod";
    private static final String  MESSAGE_DUPLICATE_SEC_CONSTRAINT         = "duplicateSecConstraint";
    private static final String  MESSAGE_DUPLICATE_ROLE_NAME              = "duplicateRoleName";
    private static final String  MESSAGE_INVALID_VALUE_FOR_TYPE           = "invalidValueForType";
    private static final String  MESSAGE_DUPLICATE_ENV                    = "duplicateEnv";
    private static final String  MESSAGE_MISSING_FILTER_BY_URL            = "missingFilterByURL";
    private static final String  MESSAGE_MISSING_FILTER_BY_SERVLET        = "missingFilterByServlet";

    /**
     * Source DOM tree. initialize reads it through getDocument, so it must be set, either by the
     * Document constructor or by setDocument, before initialize runs, or the call to
     * getDocumentElement fails with a NullPointerException.
     */
    protected Document m_document = null;
    /**
     * Stored and returned as given; nothing in this class derives or checks it.
     */
    protected URL m_url;
    protected URL m_location;
    /**
     * Only stored here. isDeployedFromArchive and isDeployedFromDirectory test these two fields
     * for null, and toString prints both.
     */
    protected JarFile m_archive;
    protected File m_directory;
    protected String m_applicationName;
    protected String m_applicationId;
    /**
     * Starts false in the constructor and becomes true through processDistributable or
     * mergeDistributable. Nothing in this class sets it back to false except a direct
     * setDistributable(false).
     */
    protected boolean m_distributable;
    /**
     * Each store is created in the constructor with this descriptor as owner. The process methods
     * first ask a store for a fresh entry (create...), fill it from the XML, and only after the
     * checks pass hand it back to the same store (put...).
     */
    protected FilterDescriptors m_filterDescriptors;
    protected FilterMappings m_filterMappings;
    protected ListenerDescriptors m_listenerDescriptors;
    protected ServletDescriptors m_servletDescriptors;
    protected ServletMappings m_servletMappings;
    /**
     * Null means no session-config has been seen yet. processSessionConfiguration relies on that
     * to allow at most one, and mergeSessionConfiguration relies on it to fill in a missing one.
     * m_loginConfiguration follows the same rule.
     */
    protected SessionConfiguration m_sessionConfiguration;
    protected MimeMappings m_mimeMappings;
    protected WelcomeFileList m_welcomeFileList;
    protected ErrorPageDescriptors m_errorPageDescriptors;
    protected TagLibraryDescriptors m_tagLibraryDescriptors;
    protected ResourceReferences m_resourceReferences;
    protected ResourceEnvReferences m_resourceEnvReferences;
    protected SecurityConstraints m_securityConstraints;
    protected LoginConfiguration m_loginConfiguration;
    protected SecurityRoles m_securityRoles;
    protected EnvironmentEntries m_environmentEntries;
    protected EjbReferences m_ejbReferences;
    protected EjbLocalReferences m_ejbLocalReferences;
    /**
     * A second, separate InitParameters store created in the constructor and exposed only by its
     * getter. context-param elements do not land here directly: initialize passes this descriptor
     * to processInitParameter, which stores into getInitParameters().
     */
    protected InitParameters m_anonymousInitParameters;
    /**
     * JNDI name syntax for parse. It is created only at the end of a successful initialize, after
     * every child of web-app has been processed.
     */
    protected Properties m_syntax;

    // Support for extracting WEB-INF/*.tld
    protected HashMap m_libToTempMappings; 
    

    /** Initializes the receiver. */
    public DeploymentDescriptor()
    {
    	// The superclass is initialized first so the init-parameter store set next has a place to
    	// live.
    	super();
        // Gives the web-app itself an init-parameter store before any parsing.
        // processInitParameter(child, this) reads it through getInitParameters() when it meets a
        // context-param.
        this.setInitParameters(new InitParameters(this));
        
        // The location and identity fields start null and are filled later by setters.
        // isDeployedFromDirectory and isDeployedFromArchive report false until setDirectory or
        // setArchive supplies a value.
        this.m_url = null;
        this.m_location = null;
        this.m_directory = null;
        this.m_archive = null;
        this.m_applicationName = null;
        this.m_applicationId = null;
        this.m_distributable = false;
        // Every multi-valued store exists from construction, so the process and merge methods can
        // call has/put on it without null checks.
        this.m_filterDescriptors = new FilterDescriptors(this);
        this.m_filterMappings = new FilterMappings(this);
        this.m_listenerDescriptors = new ListenerDescriptors(this);
        this.m_servletDescriptors = new ServletDescriptors(this);
        this.m_servletMappings = new ServletMappings(this);
        // Left null on purpose. A non-null value later means a session-config was already seen,
        // which processSessionConfiguration rejects as a duplicate.
        this.m_sessionConfiguration = null;
        this.m_mimeMappings = new MimeMappings(this);
        this.m_welcomeFileList = new WelcomeFileList(this);
        this.m_errorPageDescriptors = new ErrorPageDescriptors(this);
        this.m_tagLibraryDescriptors = new TagLibraryDescriptors(this);
        this.m_resourceReferences = new ResourceReferences(this);
        this.m_resourceEnvReferences = new ResourceEnvReferences(this);
        this.m_securityConstraints = new SecurityConstraints(this);
        // Null until the first login-config. processLoginConfiguration uses the null to allow only
        // one.
        this.m_loginConfiguration = null;
        this.m_securityRoles = new SecurityRoles(this);
        this.m_environmentEntries = new EnvironmentEntries(this);
        this.m_ejbReferences = new EjbReferences(this);
        this.m_ejbLocalReferences = new EjbLocalReferences(this);

        // Init parameters that don't belong to a servlet.
        this.m_anonymousInitParameters = new InitParameters(this);
    }




    /** Initializes the receiver with data from the specified DOM document. */
    public DeploymentDescriptor(Document document)
        throws DeploymentDescriptorException
    {
        // Runs the no-argument constructor first so all stores exist before initialize starts
        // filling them.
        this();

        // Must be stored before initialize, which reads the tree only through getDocument.
        this.m_document = document;
        // Any structural error surfaces here as an unchecked LocalizedIllegalArgumentException and
        // aborts construction, leaving no descriptor for the caller.
        initialize();
        // Runs only after parsing is complete, because an auth-constraint may name a security-role
        // declared later in the document; checking during parsing would reject such a valid
        // forward reference.
        validate();
    }




    /** Sets the specified DOM document on the receiver. */
    public void setDocument(Document document)
    {
        // Storing a document does not parse it. initialize and validate must run afterwards for
        // the stores to reflect the new tree.
        this.m_document = document;
    }




    /** Returns the DOM document for the receiver. */
    protected Document getDocument()
    {
        return this.m_document;
    }




    /** Sets the URL for the descriptor on the receiver. */
    public void setURL(URL url)
    {
        this.m_url = url;
    }




    /** Returns the URL for the descriptor for the receiver. */
    public URL getURL()
    {
        return this.m_url;
    }




    /** Sets the location for the receiver. */
    public void setLocation(URL location)
    {
        this.m_location = location;
    }




    /** Returns the location for the receiver. */
    public URL getLocation()
    {
        return this.m_location;
    }




    /** Sets the archive for the receiver. */
    public void setArchive(JarFile archive)
    {
        this.m_archive = archive;
    }




    /** Returns the archive for the receiver. */
    public JarFile getArchive()
    {
        return this.m_archive;
    }




    /** Sets the directory for the receiver. */
    public void setDirectory(File directory)
    {
        this.m_directory = directory;
    }




    /** Returns the directory for the receiver. */
    public File getDirectory()
    {
        return this.m_directory;
    }




    /** Returns true if this object was deployed from a directory. */
    public boolean isDeployedFromDirectory()
    {
        // True once setDirectory has been given a non-null File. It is independent of
        // isDeployedFromArchive, so both can be true if both setters are called.
        return(this.m_directory != null);
    }




    /** Returns true if this object was deployed from an archive. */
    public boolean isDeployedFromArchive()
    {
        // True once setArchive has been given a non-null JarFile.
        return(this.m_archive != null);
    }




    /** Returns the application name. */
    public String getApplicationName()
    {
        return this.m_applicationName;
    }




    /** Sets the application name. */
    public void setApplicationName(String applicationName)
    {
        this.m_applicationName = applicationName;
    }





    /** Returns the application identifier. */
    public String getApplicationId()
    {
        return this.m_applicationId;
    }




    /** Sets the application identifier. */
    public void setApplicationId(String applicationId)
    {
        this.m_applicationId = applicationId;
    }




    /** Initializes the receiver with data from the DOM document. */
    protected void initialize()
    {
        Element  element;
        Element  child;
        String   tagname;


        // Process the web-app elements.
        element = getDocument().getDocumentElement();

        // The root element must be exactly web-app, otherwise the else branch throws
        // MESSAGE_NOT_WEB_APP and nothing is processed.
        if (element.getTagName().equals(TAGNAME_WEB_APP))
        {
            // Children are visited in document order, and nodes that are not elements, such as
            // whitespace text and comments, are skipped. Order matters: processFilterMapping
            // requires the named filter to be stored already, so a filter-mapping that comes
            // before its filter fails. The tag library jar substitution also uses whatever
            // m_libToTempMappings holds at this moment.
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    child = (Element) node;
                    tagname = child.getTagName();

                    // A single if/else chain dispatches on the tag name. The first unknown tag
                    // throws immediately, leaving the stores holding whatever the earlier children
                    // added.
                    if (tagname.equals(TAGNAME_ICON))
                        processIcon(child, this);
                    else if (tagname.equals(TAGNAME_DISPLAY_NAME))
                        processDisplayName(child, this);
                    else if (tagname.equals(TAGNAME_DESCRIPTION))
                        processDescription(child, this);
                    else if (tagname.equals(TAGNAME_DISTRIBUTABLE))
                        processDistributable(child);
                    else if (tagname.equals(TAGNAME_CONTEXT_PARAM))
                        processInitParameter(child, this);
                    else if (tagname.equals(TAGNAME_FILTER))
                        processFilterDescriptor(child);
                    else if (tagname.equals(TAGNAME_FILTER_MAPPING))
                        processFilterMapping(child);
                    else if (tagname.equals(TAGNAME_LISTENER))
                        processListenerDescriptor(child);
                    else if (tagname.equals(TAGNAME_SERVLET))
                        processServletDescriptor(child);
                    else if (tagname.equals(TAGNAME_SERVLET_MAPPING))
                        processServletMapping(child);
                    else if (tagname.equals(TAGNAME_SESSION_CONFIG))
                        processSessionConfiguration(child);
                    else if (tagname.equals(TAGNAME_MIME_MAPPING))
                        processMimeMapping(child);
                    else if (tagname.equals(TAGNAME_WELCOME_FILE_LIST))
                        processWelcomeFileList(child);
                    else if (tagname.equals(TAGNAME_ERROR_PAGE))
                        processErrorPageDescriptor(child);
                    else if (tagname.equals(TAGNAME_TAGLIB))
                        processTagLibraryDescriptor(child);
                    else if (tagname.equals(TAGNAME_RESOURCE_REF))
                        processResourceReference(child);
                    else if (tagname.equals(TAGNAME_RESOURCE_ENV_REF))
                        processResourceEnvReference(child);
                    else if (tagname.equals(TAGNAME_SECURITY_CONSTRAINT))
                        processSecurityConstraint(child);
                    else if (tagname.equals(TAGNAME_LOGIN_CONFIG))
                        processLoginConfiguration(child);
                    else if (tagname.equals(TAGNAME_SECURITY_ROLE))
                        processSecurityRole(child);
                    else if (tagname.equals(TAGNAME_ENV_ENTRY))
                        processEnvironmentEntry(child);
                    else if (tagname.equals(TAGNAME_EJB_REF)) 
                        processEjbReference(child);
                    else if (tagname.equals(TAGNAME_EJB_LOCAL_REF))
                        processEjbLocalReference(child);
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_WEB_APP);
                }
            }

            // Initialize the syntax properties used to parse names.
            this.m_syntax = new Properties();
            // Names parsed by parse read left to right, split on "/", and compare
            // case-sensitively. For example, "jdbc/Orders" becomes the two components "jdbc" and
            // "Orders", and "Jdbc" does not equal "jdbc".
            this.m_syntax.put("jndi.syntax.direction", "left_to_right");
            this.m_syntax.put("jndi.syntax.separator", "/");
            this.m_syntax.put("jndi.syntax.ignorecase", "false");
        }
        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_WEB_APP);
    }


    
    
    /** Validates the data in the receiver. */
    protected void validate()
        throws DeploymentDescriptorException
    {
    	// Only the security-constraint role check runs here. It returns normally when every named
    	// role is declared and throws DeploymentDescriptorException otherwise.
    	validateSecurityRoles();
    }
    

    
    
    /** Validates the security roles used in the deployment descriptor. */
    protected void validateSecurityRoles()
		throws DeploymentDescriptorException
	{
		// Delegates to validateSecurityConstraintSecurityRoles, which checks the role-name entries
		// of each auth-constraint against the declared security-role names.
		validateSecurityConstraintSecurityRoles();
	}
	
	
	

    /** Validates the servlet security roles. */
    protected void validateServletSecurityRoles()
		throws DeploymentDescriptorException
	{
        Enumeration              servlets;
		Enumeration              roles;
		ServletDescriptor        servlet;
		SecurityRole             role;
		SecurityRoleReferences   roleReferences;
		Enumeration              roleEnumeration;
		String                   errorParameter;
		boolean                  roleFound;
        Vector                   servletSecurityRoleReferences;
		
		// Works through the servlet descriptors and checks the role-link of each security-role-ref
		// against the declared security roles.
		servlets = this.m_servletDescriptors.getServletDescriptors();

        while (servlets.hasMoreElements())
        {
			roleFound = false;
            // A fresh list per servlet holds only that servlet's role-link values.
            servletSecurityRoleReferences = new Vector();
			roles = this.m_securityRoles.getSecurityRoles();
            servlet = (ServletDescriptor) servlets.nextElement();
			// Null when the servlet had no security-role-ref, because processServletDescriptor
			// creates this store lazily; such servlets are skipped.
			roleReferences =  servlet.getSecurityRoleReferences();
			
			if (roleReferences != null)
			{
				roleEnumeration = roleReferences.getSecurityRoleReferences();	
	 	
	            // Collect the role links of the servlet's role references.
				while (roleEnumeration.hasMoreElements())
	            {
	                // getSecurityRoleReference rejected any reference without a role-link, so each
	                // link collected here is non-null.
	                servletSecurityRoleReferences.add( ((SecurityRoleReference) roleEnumeration.nextElement()).getLink());
	            }
	            

	            for(int z = 0; z < servletSecurityRoleReferences.size(); z++)
	            {
	            	// A link of "*" is not compared against the declared roles.
	            	if(!(servletSecurityRoleReferences.elementAt(z)).equals("*"))	//Don't need to check '*'.
	            	{
	            		while (roles.hasMoreElements() && (roleFound == false))
	            		{
	            			role = (SecurityRole) roles.nextElement();
	            			errorParameter = role.getName();

							if (errorParameter.equals(servletSecurityRoleReferences.elementAt(z)))
							{
								roleFound = true; 
							}
						}

						if (roleFound == false)
							throw new DeploymentDescriptorException(CLASS, "missingRole", (String)servletSecurityRoleReferences.elementAt(z));
					}
				}
			}
        }
    }
	
	

    
    /** Validates the security constraint security roles. */
    protected void validateSecurityConstraintSecurityRoles()
		throws DeploymentDescriptorException
	{
		Enumeration                securityConstraints;
        Enumeration                roleNames;  
		Enumeration                roles;
		SecurityRole               role;
		SecurityConstraint         securityConstraint;
		String                     checkRole;
		String                     errorParameter;
		AuthorizationConstraint    authorizationConstraint;
		boolean                    roleFound;
		
		// Works through every stored security constraint. Only constraints that carry an
		// auth-constraint contribute role names to check.
		securityConstraints = this.m_securityConstraints.getSecurityConstraints();

		while (securityConstraints.hasMoreElements())
		{
			securityConstraint = (SecurityConstraint) securityConstraints.nextElement();
			// Null when the security-constraint had no auth-constraint element; such a constraint
			// has nothing to check.
			authorizationConstraint = securityConstraint.getAuthorizationConstraint();
			
			if (authorizationConstraint != null)
			{
                // An auth-constraint with no role-name children yields an empty enumeration, so it
                // passes without any lookup.
                roleNames = authorizationConstraint.getRoleNames();


				while (roleNames.hasMoreElements())
				{
					checkRole = (String) roleNames.nextElement();
					
					// The wildcard "*" stands for any role and is accepted without a lookup.
					if (!checkRole.equals("*"))	//Don't need to check if the role-name is simply '*'.
					{
						// A fresh enumeration and a reset flag for each role name make every
						// search start at the first declared role.
						roles = this.m_securityRoles.getSecurityRoles();
						roleFound = false;
						// Linear search that stops at the first equal name. The comparison is
						// case-sensitive String.equals, so "Admin" does not match a declared
						// "admin".
						while (roles.hasMoreElements() && (roleFound == false))
						{
							role = (SecurityRole) roles.nextElement();
							errorParameter = role.getName();
							
							if (errorParameter.equals(checkRole))
								roleFound = true;
						}

						// For example, with declared roles "user" and "admin", a role-name of
						// "admin" is found on the second step, while "guest" exhausts the list and
						// throws "missingRole" with "guest" as the argument.
						if (roleFound == false)
							throw new DeploymentDescriptorException(CLASS, "missingRole", checkRole);				
					}
				}
			}
		}
    }
	
	
    

    /** Processes the "distributable" element. */
    protected void processDistributable(Element  element)
    {
        // The element's content is not read. The first distributable element sets the flag; a
        // second one finds the flag already true and throws.
        if (!isDistributable())
        	setDistributable(true);
        else
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, TAGNAME_DISTRIBUTABLE);	
    }
	
	
	

    /** Processes the "filter" element. */
    protected void processFilterDescriptor(Element  element)
    {
        FilterDescriptor  descriptor;
        String            tagname;
        Element           child;
        String            pcdata;
        String            name;


        // Create the filter descriptor and process the children.
        descriptor = this.m_filterDescriptors.createFilterDescriptor();
        // Each filter gets its own InitParameters store, so its init-param children go to
        // processInitParameter(child, descriptor) and stay separate from the context parameters.
        descriptor.setInitParameters(new InitParameters(this));

        // Children may appear in any order. Each single-valued child is accepted once, and the
        // required ones are checked after the loop.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                if (tagname.equals(TAGNAME_ICON))
                    processIcon(child, descriptor);
                else if (tagname.equals(TAGNAME_FILTER_NAME))
                {
                    // getElementText trims, so whitespace-only content becomes "" and fails the
                    // length test below with MESSAGE_MISSING_PCDATA. The result is never null, so
                    // the null test never fires.
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        // A null name means no filter-name has been seen. A second filter-name
                        // throws MESSAGE_DUPLICATE_ELEMENT instead of overwriting the first.
                        if (descriptor.getName() == null)
                            descriptor.setName(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_DISPLAY_NAME))
                    processDisplayName(child, descriptor);
                else if (tagname.equals(TAGNAME_DESCRIPTION))
                    processDescription(child, descriptor);
                else if (tagname.equals(TAGNAME_FILTER_CLASS))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        // Same once-only rule for filter-class. The class name is stored as text;
                        // nothing here loads or checks the class.
                        if (descriptor.getClassName() == null)
                            descriptor.setClassName(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_INIT_PARAM))
                    processInitParameter(child, descriptor);
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_FILTER);
            }
        }

        // Make sure the element is valid and add it to the table.
        name = descriptor.getName();

        // Checks run in a fixed order: filter-name first, then filter-class, then uniqueness. The
        // first failure decides which message is raised.
        if (name != null)
        {
            if (descriptor.getClassName() != null)
            {
                // Filter names must be unique across the document. A second filter with an
                // existing name throws MESSAGE_ALREADY_HAVE_FILTER and is not stored.
                if (!this.m_filterDescriptors.hasFilterDescriptor(name))
                    this.m_filterDescriptors.putFilterDescriptor(descriptor);
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_ALREADY_HAVE_FILTER, name);
            }
            else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_FILTER_CLASS);
        }
        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_FILTER_NAME);
    }




    /** Processes the "filter-mapping" element. */
    protected void processFilterMapping(Element  element)
    {
        FilterMapping  mapping;
        String         tagname;
        Element        child;
        String         pcdata;
        String         name;
        String         pattern;
        String         servletName;


        // Create the filter mapping and process the children.
        mapping = this.m_filterMappings.createFilterMapping();

        // Reads filter-name plus exactly one of url-pattern or servlet-name; any other child
        // throws.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                if (tagname.equals(TAGNAME_FILTER_NAME))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (mapping.getName() == null)
                            mapping.setName(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_URL_PATTERN))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        // url-pattern and servlet-name exclude each other. Whichever of the two
                        // appears second throws MESSAGE_EXCLUSIVE_ELEMENTS, and a repeat of the
                        // same one throws MESSAGE_DUPLICATE_ELEMENT.
                        if (mapping.getURLPattern() == null)
                        {
                            if (mapping.getServletName() == null)
                                mapping.setURLPattern(PathUtils.canonicalizePath(pcdata));
                            else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_EXCLUSIVE_ELEMENTS, TAGNAME_URL_PATTERN, TAGNAME_SERVLET_NAME, tagname);
                        }
                        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_SERVLET_NAME))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        // The servlet name is stored as written, without canonicalization, and is
                        // not checked against the declared servlets.
                        if (mapping.getServletName() == null)
                        {
                            if (mapping.getURLPattern() == null)
                                mapping.setServletName(pcdata);
                            else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_EXCLUSIVE_ELEMENTS, TAGNAME_URL_PATTERN, TAGNAME_SERVLET_NAME, tagname);
                        }
                        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_FILTER_MAPPING);
            }
        }

        // Make sure the element is valid and add it to the appropriate table.
        name = mapping.getName();

        // filter-name is required. When both url-pattern and servlet-name are missing,
        // MESSAGE_NEED_ONE_ELEMENT is thrown.
        if (name != null)
        {
            pattern = mapping.getURLPattern();
            servletName = mapping.getServletName();

            // The url-pattern branch is tried first. Because the parse loop made the two fields
            // exclusive, at most one of them is non-null here.
            if (pattern != null)
            {
                // Duplicates are detected by the pair of filter name and canonical pattern, so one
                // filter may map several patterns and one pattern may carry several filters.
                if (!this.m_filterMappings.hasFilterMappingForURLPattern(name, pattern))
                {
                    // The filter must already be stored. Since children are processed in document
                    // order, it must be declared earlier in the file; otherwise
                    // MESSAGE_MISSING_FILTER_BY_URL is thrown with the filter name and pattern.
                    if (this.m_filterDescriptors.hasFilterDescriptor(name))
                        this.m_filterMappings.putFilterMapping(mapping);
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_FILTER_BY_URL, name, pattern);
                }
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_FILTER_MAPPING, pattern, name);
            }
            else if (servletName != null)
            {
                // The same rules apply keyed by filter name and servlet name, with
                // MESSAGE_MISSING_FILTER_BY_SERVLET when the filter is not yet declared.
                if (!this.m_filterMappings.hasFilterMappingForServletName(name, servletName))
                {
                    if (this.m_filterDescriptors.hasFilterDescriptor(name))
                        this.m_filterMappings.putFilterMapping(mapping);
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_FILTER_BY_SERVLET, name, servletName);
                }
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_FILTER_MAPPING, servletName, name);
            }
            else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NEED_ONE_ELEMENT, TAGNAME_URL_PATTERN, TAGNAME_SERVLET_NAME, TAGNAME_FILTER_MAPPING);
        }
        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_FILTER_NAME);
    }
	
	
	

    /** Processes the "listener" element. */
    protected void processListenerDescriptor(Element  element)
    {
        ListenerDescriptor  listenerDescriptor;
        String              tagname;
        Element             child;
        String              pcdata;
        String              listenerClass;


        // Create the listener and process the children.
        listenerDescriptor = this.m_listenerDescriptors.createListenerDescriptor();

        // listener-class is the only child accepted, so description or icon inside a listener
        // throws MESSAGE_NOT_ALLOWED_ELEMENT.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                if (tagname.equals(TAGNAME_LISTENER_CLASS))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (listenerDescriptor.getClassName() == null)
                            listenerDescriptor.setClassName(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_LISTENER);
            }

        }

        // Make sure the element is valid and add it to the table.
        listenerClass =  listenerDescriptor.getClassName();

        // A listener without a listener-class throws MESSAGE_MISSING_ELEMENT.
        if (listenerClass != null)
        {
            // Listeners are keyed by class name, so the same class listed twice is rejected
            // instead of being registered twice.
            if (!this.m_listenerDescriptors.hasListenerDescriptor(listenerClass))
            this.m_listenerDescriptors.putListenerDescriptor(listenerDescriptor);
            else
                throw new LocalizedIllegalArgumentException(CLASS, 11, listenerClass);
        }
        else
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_LISTENER_CLASS);
    }
	
	
	

    /** Processes the "servlet" element. */
    protected void processServletDescriptor(Element  element)
    {
        ServletDescriptor        descriptor;
        String                   tagname;
        Element                  child;
        String                   pcdata;
        String                   name;
        int                      loadOnStartup;
        SecurityRoleReferences   securityRoleReferences;
        SecurityRoleReference    securityRoleReference;
        RunAs                    runAs;


        // Create the servlet descriptor and process the children.
        descriptor = this.m_servletDescriptors.createServletDescriptor();
        // Per-servlet init-param store, filled through processInitParameter(child, descriptor)
        // below.
        descriptor.setInitParameters(new InitParameters(this));

        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                if (tagname.equals(TAGNAME_ICON))
                    processIcon(child, descriptor);
                else if (tagname.equals(TAGNAME_SERVLET_NAME))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (descriptor.getName() == null)
                            descriptor.setName(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_DISPLAY_NAME))
                    processDisplayName(child, descriptor);
                else if (tagname.equals(TAGNAME_DESCRIPTION))
                    processDescription(child, descriptor);
                else if (tagname.equals(TAGNAME_SERVLET_CLASS))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        // servlet-class and jsp-file exclude each other; the one that appears
                        // second throws MESSAGE_EXCLUSIVE_ELEMENTS.
                        if (descriptor.getClassName() == null)
                        {
                            if (descriptor.getJspFile() == null)
                                descriptor.setClassName(pcdata);
                            else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_EXCLUSIVE_ELEMENTS, TAGNAME_SERVLET_NAME, TAGNAME_JSP_FILE, tagname);
                        }
                        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_JSP_FILE))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        // Mirror of the servlet-class check. The JSP path is stored as written,
                        // without canonicalization.
                        if (descriptor.getJspFile() == null)
                        {
                            if (descriptor.getClassName() == null)
                                descriptor.setJspFile(pcdata);
                            else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_EXCLUSIVE_ELEMENTS, TAGNAME_SERVLET_NAME, TAGNAME_JSP_FILE, tagname);
                        }
                        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_INIT_PARAM))
                    processInitParameter(child, descriptor);
                else if (tagname.equals(TAGNAME_LOAD_ON_STARTUP))
                {
                    pcdata = getElementText(child);

                    // Empty or non-numeric content falls back to 1. For example, "3" gives 3,
                    // "abc" gives 1, an empty element gives 1, and "-5" is stored as -5 unchanged.
                    // There is no once-only check here, so a later load-on-startup replaces an
                    // earlier one.
                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        try
                        {
                            loadOnStartup = Integer.parseInt(pcdata);
                        }
                        catch (NumberFormatException exception)
                        {
                            loadOnStartup = 1;
                        }
                    }
                    else
                        loadOnStartup = 1;

                    descriptor.setLoadOnStartup(loadOnStartup);
                }
                else if (tagname.equals(TAGNAME_SECURITY_ROLE_REF))
                {
                    // getSecurityRoleReference has already required role-name and role-link, so
                    // name below is non-null.
                    securityRoleReference = getSecurityRoleReference(child);
                    securityRoleReferences = descriptor.getSecurityRoleReferences();

                    // The role-reference store is created only when the first security-role-ref
                    // appears, which is why servlets without references return null from
                    // getSecurityRoleReferences.
                    if (securityRoleReferences == null)
                    {
                        securityRoleReferences = new SecurityRoleReferences(this);
                        descriptor.setSecurityRoleReferences(securityRoleReferences);
                    }

                    name = securityRoleReference.getName();

                    // Role-name must be unique within one servlet, though the same name may appear
                    // in different servlets.
                    if (!securityRoleReferences.hasSecurityRoleReference(name))
                        securityRoleReferences.putSecurityRoleReference(securityRoleReference);
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_SEC_ROLE, name);
                }
                else if (tagname.equals(TAGNAME_RUN_AS))
                {
                    // run-as is parsed and validated before the duplicate check, so a second
                    // run-as that is malformed reports its own error first.
                    runAs = getRunAs(child);

                    if (descriptor.getRunAs() == null)
                        descriptor.setRunAs(runAs);
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                }
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_SERVLET);
            }
        }

        // Make sure the element is valid and add it to the table.
        name = descriptor.getName();

        // Checks run in order: servlet-name is required, then servlet-class or jsp-file, then the
        // name must be unique among servlets.
        if (name != null)
        {
            if ((descriptor.getClassName() != null) || (descriptor.getJspFile() != null))
            {
                if (!this.m_servletDescriptors.hasServletDescriptor(name))
                    this.m_servletDescriptors.putServletDescriptor(descriptor);
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_SERVLET, name);
            }
            else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NEED_ONE_ELEMENT, TAGNAME_SERVLET_CLASS, TAGNAME_JSP_FILE, TAGNAME_SERVLET);
        }
        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_SERVLET_NAME);
    }




    /** Processes the "servlet-mapping" element. */
    protected void processServletMapping(Element  element)
    {
        ServletMapping  mapping;
        String          tagname;
        Element         child;
        String          pcdata;
        String          name;
        String          pattern;


        // Create the servlet mapping and process the children.
        mapping = this.m_servletMappings.createServletMapping();

        // Only servlet-name and url-pattern are accepted; each may appear once.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                if (tagname.equals(TAGNAME_SERVLET_NAME))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (mapping.getName() == null)
                            mapping.setName(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_URL_PATTERN))
                {
                    // Unlike the other elements, an empty url-pattern does not throw here. It
                    // leaves the pattern null, so the validation after the loop reports
                    // MESSAGE_MISSING_ELEMENT for url-pattern instead.
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (mapping.getURLPattern() == null)
                            mapping.setURLPattern(PathUtils.canonicalizePath(pcdata));
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                }
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_SERVLET_MAPPING);
            }
        }

        // Make sure the element is valid and add it to the table.
        name = mapping.getName();

        // servlet-name is required first, then url-pattern.
        if (name != null)
        {
            pattern = mapping.getURLPattern();

            if (pattern != null)
            {
                // Mappings are keyed by the canonical pattern alone. Two mappings with the same
                // pattern throw MESSAGE_DUPLICATE_SERVLET_MAPPING even when they name different
                // servlets. The servlet name is not checked against declared servlets.
                if (!this.m_servletMappings.hasServletMapping(pattern))
                    this.m_servletMappings.putServletMapping(mapping);
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_SERVLET_MAPPING, pattern);
            }
            else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_URL_PATTERN);
        }
        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_SERVLET_NAME);
    }




    /** Processes the "session-config" element. */
    protected void processSessionConfiguration(Element  element)
    {
        SessionConfiguration  configuration;
        String                tagname;
        Element               child;
        String                pcdata;
        int                   timeout;


        // Create the configuration object and process the children.
        configuration = new SessionConfiguration(this);

        // Only session-timeout is allowed. If it is absent, the configuration keeps whatever
        // default SessionConfiguration's constructor gives it.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                if (tagname.equals(TAGNAME_SESSION_TIMEOUT))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        try
                        {
                            // For example, "30" gives 30, while "0" and "-7" both become -1
                            // through the check below.
                            timeout = Integer.parseInt(pcdata);
                        }
                        catch (NumberFormatException exception)
                        {
                            // Non-numeric text such as "abc" falls back to the class default and
                            // still passes through the non-positive check below.
                            timeout = SessionConfiguration.DEFAULT_SESSION_TIMEOUT;
                        }

                        // A non-positive timeout is really no timeout.
                        if (timeout <= 0)
                            timeout = -1;

                        // A repeated session-timeout inside the same element overwrites the
                        // earlier value. After the loop, the whole element is rejected if a
                        // session-config was already stored; it is fully parsed before that check.
                        configuration.setTimeout(timeout);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_SESSION_CONFIG);
            }
        }

        // There can be only one session configuration object - make sure
        // we haven't seen one already and store this one if we haven't.
        if (this.m_sessionConfiguration == null)
            this.m_sessionConfiguration = configuration;
        else
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, TAGNAME_SESSION_CONFIG);
    }




    /** Processes the "mime-mapping" element. */
    protected void processMimeMapping(Element  element)
    {
        MimeMapping  mapping;
        String       tagname;
        Element      child;
        String       pcdata;
        String       extension;


        // Create the mapping object and process the children.
        mapping = this.m_mimeMappings.createMimeMapping();

        // Both children, extension and mime-type, are required and accepted once each.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                if (tagname.equals(TAGNAME_EXTENSION))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (mapping.getExtension() == null)
                            mapping.setExtension(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_MIME_TYPE))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (mapping.getType() == null)
                            mapping.setType(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_MIME_MAPPING);
            }
        }

        // Make sure the element is valid and add it to the table.
        extension = mapping.getExtension();

        // Checks run in order: extension first, then mime-type, then uniqueness keyed on the
        // extension. A second mapping for the same extension throws
        // MESSAGE_DUPLICATE_MIME_MAPPING.
        if (extension != null)
        {
            if (mapping.getType() != null)
            {
                if (!this.m_mimeMappings.hasMimeMapping(extension))
                    this.m_mimeMappings.putMimeMapping(mapping);
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_MIME_MAPPING, extension);
            }
            else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_MIME_TYPE);
        }
        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_EXTENSION);
    }




    /** Processes the "welcome-file-list" element. */
    protected void processWelcomeFileList(Element  element)
    {
        WelcomeFile  file;
        String       tagname;
        Element      child;
        String       pcdata;
        // Snapshot of the file count before this list is read. Comparing against it after the loop
        // detects an empty list even when earlier lists already added files.
        int          count = this.m_welcomeFileList.getWelcomeFileCount();


        // Create the welcome file objects. Multiple welcome file lists are
        // allowed so we don't need to track how many we've seen.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            // Several welcome-file-list elements all feed the one shared list, in document order.
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                if (tagname.equals(TAGNAME_WELCOME_FILE))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        // Each welcome-file becomes a WelcomeFile that is tested against the
                        // shared list before being added. A name repeated within one list or
                        // across lists throws MESSAGE_DUPLICATE_WELCOME_FILE.
                        file = this.m_welcomeFileList.createWelcomeFile();
                        file.setFileName(pcdata);

                        // For example, a first list with "index.html" and "index.jsp" leaves the
                        // count at 2. A second list holding no welcome-file leaves it at 2, equal
                        // to the snapshot, so MESSAGE_EMPTY_WELCOME_LIST is thrown.
                        if (!this.m_welcomeFileList.hasWelcomeFile(file))
                            this.m_welcomeFileList.putWelcomeFile(file);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_WELCOME_FILE, file);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_WELCOME_FILE_LIST);
            }
        }

        // Make sure this welcome file list has at least one file - we can't
        // make sure that there is only one welcome file list in a given
        // deployment descriptor.
        if (this.m_welcomeFileList.getWelcomeFileCount() == count)
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_EMPTY_WELCOME_LIST);
    }




    /** Processes the "error-page" element. */
    protected void processErrorPageDescriptor(Element  element)
    {
        ErrorPageDescriptor  descriptor;
        String               tagname;
        Element              child;
        String               pcdata;
        String               key;
        int                  statusCode;


        // Create the error page descriptor and process the children.
        descriptor = this.m_errorPageDescriptors.createErrorPageDescriptor();

        // Reads at most one error-code or exception-type, exclusive of each other, plus one
        // required location.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                if (tagname.equals(TAGNAME_ERROR_CODE))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        try
                        {
                            statusCode = Integer.parseInt(pcdata);
                        }
                        catch (NumberFormatException exception)
                        {
                            // Non-numeric text is mapped to 0 so that it fails the positivity test
                            // below, the same way "0" does.
                            statusCode = 0;
                        }

                        // For example, "404" is accepted, while "0", "-1" and "abc" all throw
                        // MESSAGE_INVALID_ERROR_CODE with the original text.
                        if (statusCode > 0)
                        {
                            // A status code of 0 means none has been set, which is why 0 itself
                            // cannot be a valid code.
                            if (descriptor.getStatusCode() == 0)
                            {
                                // An exception-type already present blocks the error code, and the
                                // exception-type branch applies the reverse rule.
                                if (descriptor.getException() == null)
                                    descriptor.setStatusCode(statusCode);
                                else
                                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_EXCLUSIVE_ELEMENTS, TAGNAME_ERROR_CODE, TAGNAME_EXCEPTION_TYPE, TAGNAME_ERROR_PAGE);
                            }
                            else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                        }
                        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_ERROR_CODE, pcdata);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_EXCEPTION_TYPE))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (descriptor.getException() == null)
                        {
                            // The exception type is stored as a class name string; nothing here
                            // loads or checks the class.
                            if (descriptor.getStatusCode() == 0)
                                descriptor.setException(pcdata);
                            else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_EXCLUSIVE_ELEMENTS, TAGNAME_ERROR_CODE, TAGNAME_EXCEPTION_TYPE, TAGNAME_ERROR_PAGE);
                        }
                        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_LOCATION))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        // The location is stored as written, without canonicalization.
                        if (descriptor.getLocation() == null)
                            descriptor.setLocation(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_ERROR_PAGE);
            }
        }

        // Make sure the descriptor has either a status code or an exception
        // name and that there is a location.
        if ((descriptor.getStatusCode() != 0) || (descriptor.getException() != null))
        {
            // Either an error code or an exception type must be present, then a location is
            // required.
            if (descriptor.getLocation() != null)
            {
                // Duplicates are detected by the key the descriptor derives from its code or
                // exception, so two error-page elements for the same code throw
                // MESSAGE_DUPLICATE_ERROR_PAGE.
                key = descriptor.getKey();

                if (!this.m_errorPageDescriptors.has(key))
                    this.m_errorPageDescriptors.putErrorPageDescriptor(descriptor);
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ERROR_PAGE, key);
            }
            else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_LOCATION);
        }
        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NEED_ONE_ELEMENT, TAGNAME_ERROR_CODE, TAGNAME_EXCEPTION_TYPE, TAGNAME_ERROR_PAGE);
    }
	
	
	

    /** Processes the "taglib" element. */
    protected void processTagLibraryDescriptor(Element  element)
    {
        TagLibraryDescriptor  descriptor;
        String                tagname;
        Element               child;
        String                pcdata;
        String                uri;


        // Create the tag library descriptor and process the children.
        descriptor = this.m_tagLibraryDescriptors.createTagLibraryDescriptor();

        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                // Exactly one taglib-uri and one taglib-location are expected; any other child
                // throws.
                if (tagname.equals(TAGNAME_TAGLIB_URI))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (descriptor.getURI() == null)
                            descriptor.setURI(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_TAGLIB_LOCATION))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        // Only the first taglib-location is accepted; a second throws
                        // MESSAGE_DUPLICATE_ELEMENT.
                        if (descriptor.getLocation() == null)
			{
                            
                            // If tag lib descriptor location is pointing to a jar within WEB-INF/lib, 
                            // replace it with location of corresponding extracted tld.
			    if (pcdata.endsWith(".jar") && ( m_libToTempMappings != null) && (m_libToTempMappings.size() > 0) ) {
				// Substitution happens only when the text ends with ".jar" and the map is non-null
				// and non-empty. The lookup uses the location text exactly as written, so
				// "/WEB-INF/lib/tags.jar" is replaced only if that same string is a key. An
				// unmapped jar keeps its original location.
				String mappedLocation = (String) m_libToTempMappings.get(pcdata);
				pcdata  = (mappedLocation != null) ? mappedLocation : pcdata; 
			    }			    
			    
                            // The stored location is either the original text or the mapped one.
                            // replaceTaglibLocations applies the same substitution to descriptors
                            // that were parsed before the map was set.
                            descriptor.setLocation(pcdata);
			}	
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_TAGLIB);
            }

        }

        // Make sure the element is valid and add it to the table.
        uri = descriptor.getURI();

        // Checks run in order: uri first, then location, then uniqueness keyed by uri. A repeated
        // uri throws MESSAGE_DUPLICATE_TAG_LIB.
        if (uri != null)
        {
            if (descriptor.getLocation() != null)
            {
                if (!this.m_tagLibraryDescriptors.hasTagLibraryDescriptor(uri))
                    this.m_tagLibraryDescriptors.putTagLibraryDescriptor(descriptor);
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_TAG_LIB, uri);
            }
            else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_TAGLIB_LOCATION);
        }
        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_TAGLIB_URI);
    }
	
	
	

    /** Processes the "resource-ref" element. */
    protected void processResourceReference(Element  element)
    {
        ResourceReference  reference;
        String             tagname;
        Element            child;
        String             pcdata;
        String             name;


        // Create the resource ref and process the children.
        reference = this.m_resourceReferences.createResourceReference();

        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                // description is optional but may appear once and must not be empty.
                if (tagname.equals(TAGNAME_DESCRIPTION))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (reference.getDescription() == null)
                            reference.setDescription(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_RES_REF_NAME))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        // The getter and setter names differ, getResourceRefName and setName, but
                        // they handle the same value.
                        if (reference.getResourceRefName() == null)
                            reference.setName(pcdata);
                        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_RES_TYPE))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (reference.getResourceType() == null)
                            reference.setType(pcdata);
                        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_RES_AUTH))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (reference.getResourceAuthorization() == null)
                            reference.setAuthorization(pcdata);
                        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_RESOURCE_REF);
            }
        }

        // Make sure the element is valid and add it to the appropriate table.
        name = reference.getResourceRefName();

        // res-ref-name, res-type and res-auth are all required, checked in that order; the first
        // one missing names the error.
        if (name != null)
        {
            if (reference.getResourceType() != null)
            {
                if (reference.getResourceAuthorization() != null)
                {
                    // Resource references are unique by res-ref-name.
                    if (!this.m_resourceReferences.hasResourceReference(name))
                        this.m_resourceReferences.putResourceReference(reference);
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_RES_REF, name);
                }
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_RES_AUTH);
            }
            else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_RES_TYPE);
        }
        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_RES_REF_NAME);
    }




    /** Processes the "resource-env-ref" element. */
    protected void processResourceEnvReference(Element  element)
    {
        ResourceEnvReference  reference;
        String                tagname;
        Element               child;
        String                pcdata;
        String                name;


        // Create the resource env ref and process the children.
        reference = this.m_resourceEnvReferences.createResourceEnvReference();

        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                // description is optional and accepted once.
                if (tagname.equals(TAGNAME_DESCRIPTION))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (reference.getDescription() == null)
                            reference.setDescription(pcdata);
                        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_RES_ENV_REF_NAME))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (reference.getName() == null)
                            reference.setName(pcdata);
                        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_RES_ENV_REF_TYPE))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (reference.getType() == null)
                            reference.setType(pcdata);
                        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_RESOURCE_ENV_REF);
            }
        }

        // Make sure the element is valid and add it to the appropriate table.
        name = reference.getName();

        // res-env-ref-name is required first, then res-env-ref-type.
        if (name != null)
        {
            if (reference.getType() != null)
            {
                // Uniqueness is keyed on res-env-ref-name.
                if (!this.m_resourceEnvReferences.hasResourceEnvReference(name))
                    this.m_resourceEnvReferences.putResourceEnvReference(reference);
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_RES_ENV_REF, name);
            }
            else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_RES_ENV_REF_TYPE);
        }
        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_RES_ENV_REF_NAME);
    }
	
	
    /** Processes the "security-constraint" element. */
    protected void processSecurityConstraint(Element  element)
    {
        SecurityConstraint     constraint;
        WebResourceCollection  collection;
        String                 tagname;
        Element                child;
        String                 pcdata;


        // Create the security constraint and process its children.
        constraint = this.m_securityConstraints.createSecurityConstraint();

        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                // display-name here is read inline onto the constraint, with the same once-only
                // and non-empty rules that processDisplayName applies elsewhere.
                if (tagname.equals(TAGNAME_DISPLAY_NAME))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (constraint.getDisplayName() == null)
                            constraint.setDisplayName(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_WEB_RESOURCE_COLLECTION))
                {
                    // getWebResourceCollection guarantees a non-null name, which is then used as
                    // the key within this constraint.
                    collection = getWebResourceCollection(child);
                    pcdata = collection.getName();

                    // Collection names must be unique within one security-constraint. The same
                    // name in a different constraint is allowed.
                    if (!constraint.getWebResourceCollections().hasWebResourceCollection(pcdata))
                        constraint.getWebResourceCollections().putWebResourceCollection(collection);
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_WEB_RES, pcdata);
                }
                else if (tagname.equals(TAGNAME_AUTH_CONSTRAINT))
                {
                    AuthorizationConstraint  authorizationConstraint;

                    // Parsed before the duplicate test, so a malformed second auth-constraint
                    // reports its own error first.
                    authorizationConstraint = getAuthorizationConstraint(child);

                    if (constraint.getAuthorizationConstraint() == null)
                        constraint.setAuthorizationConstraint(authorizationConstraint);
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                }
                else if (tagname.equals(TAGNAME_USER_DATA_CONSTRAINT))
                {
                    UserDataConstraint  userDataConstraint;

                    userDataConstraint = getUserDataConstraint(child);

                    // Only one user-data-constraint is allowed per security-constraint.
                    if (constraint.getUserDataConstraint() == null)
                        constraint.setUserDataConstraint(userDataConstraint);
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                }
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_SECURITY_CONSTRAINT);
            }
        }

        // Make sure the constraint is valid and add it to the table.
        if (constraint.getWebResourceCollections().size() > 0)
        {
            // A constraint needs at least one web-resource-collection, checked just above.
            // Duplicates are then tested with the constraint object itself, and the same test is
            // reused by mergeSecurityConstraints.
            if (!this.m_securityConstraints.hasSecurityConstraint(constraint))
                this.m_securityConstraints.putSecurityConstraint(constraint);
            else
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_SEC_CONSTRAINT);
        }
        else
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_EMPTY_WEB_RES_LIST);
    }




    /** Processes the "login-config" element. */
    protected void processLoginConfiguration(Element  element)
    {
        LoginConfiguration      configuration;
        String                  tagname;
        Element                 child;
        String                  pcdata;
        FormLoginConfiguration  formLoginConfiguration;


        // Create the login configuration and process the children.
        configuration = new LoginConfiguration(this);
        // The owning descriptor is set a second time through setDeploymentDescriptor after the
        // constructor call.
        configuration.setDeploymentDescriptor(this);

        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                // auth-method is stored as given; its value is not checked here.
                if (tagname.equals(TAGNAME_AUTH_METHOD))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (configuration.getAuthorizationMethod() == null)
                            configuration.setAuthorizationMethod(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_REALM_NAME))
                {
                    // realm-name, like auth-method, is optional and accepted once.
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (configuration.getRealmName() == null)
                            configuration.setRealmName(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_FORM_LOGIN_CONFIG))
                {
                    // getFormLoginConfiguration requires both form pages, so a stored form
                    // configuration always has both.
                    formLoginConfiguration = getFormLoginConfiguration(child);

                    if (configuration.getFormLoginConfiguration() == null)
                        configuration.setFormLoginConfiguration(formLoginConfiguration);
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                }
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_LOGIN_CONFIG);
            }
        }

        // Make sure there is only one login configuration.
        if (this.m_loginConfiguration == null)
            this.m_loginConfiguration = configuration;
        else
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_LOGIN_CONFIG);
    }




    /** Processes the "security-role" element. */
    protected void processSecurityRole(Element  element)
    {
        // Security roles declared here are the names validate accepts in auth-constraint role-name
        // entries.
        SecurityRole  role;
        String                tagname;
        Element               child;
        String                pcdata;


        // Create the role and process the children.
        role = this.m_securityRoles.createSecurityRole();

        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                // description is optional and accepted once.
                if (tagname.equals(TAGNAME_DESCRIPTION))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (role.getDescription() == null)
                            role.setDescription(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_ROLE_NAME))
                {
                    // role-name must be non-empty and appear once.
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (role.getName() == null)
                            role.setName(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_SECURITY_ROLE);
            }
        }

        // Make sure the role is valid and add it to the table.
        pcdata = role.getName();

        // role-name is required, and names must be unique across the document. A repeat throws
        // MESSAGE_DUPLICATE_SEC_ROLE.
        if (pcdata != null)
        {
            if (!this.m_securityRoles.hasSecurityRole(pcdata))
                this.m_securityRoles.putSecurityRole(role);
            else
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_SEC_ROLE, pcdata);
        }
        else
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_ROLE_NAME);
    }
	
	
	

    /** Processes the "env-entry" element. */
    protected void processEnvironmentEntry(Element  element)
    {
        EnvironmentEntry  entry;
        String                    tagname;
        Element                   child;
        String                    pcdata;
        String                    name;


        // Create the entry and process the children.
        entry = this.m_environmentEntries.createEnvironmentEntry();

        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                // Reads description, env-entry-name, env-entry-value and env-entry-type, each at
                // most once.
                if (tagname.equals(TAGNAME_DESCRIPTION))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (entry.getDescription() == null)
                            entry.setDescription(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_ENV_ENTRY_NAME))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (entry.getEnvEntryName() == null)
                            entry.setName(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_ENV_ENTRY_VALUE))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (entry.getEnvEntryValue() == null)
                            entry.setValue(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_ENV_ENTRY_TYPE))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (entry.getEnvEntryType() == null)
                            entry.setType(pcdata);
                        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_ENV_ENTRY);
            }
        }

        // Make sure the entry is valid and add it to the table.
        name = entry.getEnvEntryName();

        // Checks run in order: name, then type, then value against type, then uniqueness.
        if (name != null)
        {
            // The tagname variable is reused here to hold the entry's type.
            tagname = entry.getEnvEntryType();

            if (tagname != null)
            {
                // The pcdata variable is reused here to hold the entry's value.
                pcdata = entry.getEnvEntryValue();

                // A value is optional. When present, it must pass
                // EnvironmentEntry.isValueValidForType for the declared type, otherwise
                // MESSAGE_INVALID_VALUE_FOR_TYPE is thrown with the value and the type.
                if ((pcdata == null) || EnvironmentEntry.isValueValidForType(pcdata, tagname))
                {
                    // Entries are unique by env-entry-name.
                    if (!this.m_environmentEntries.hasEnvironmentEntry(name))
                        this.m_environmentEntries.putEnvironmentEntry(entry);
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ENV, name);
                }
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_INVALID_VALUE_FOR_TYPE, pcdata, tagname);
            }
            else
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_ENV_ENTRY_TYPE);
        }
        else
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_ENV_ENTRY_NAME);
    }
	
	
	

    /** Processes the "ejb-ref" element. */
    protected void processEjbReference(Element  element)
    {
        // The whole ejb-ref element is handed to an adapter, with no structural checks in this
        // class. Any validation or duplicate handling happens in EjbReferenceAdapter or
        // putEjbReference.
        this.m_ejbReferences.putEjbReference(new EjbReferenceAdapter(element));
    }




    /** Processes the "ejb-local-ref" element. */
    protected void processEjbLocalReference(Element  element)
    {
        // Same delegation for ejb-local-ref, through EjbLocalReferenceAdapter.
        this.m_ejbLocalReferences.putEjbLocalReference(new EjbLocalReferenceAdapter(element));
    }
	
	
	

    /** Processes the "icon" element. */
    protected void processIcon(Element  element, Descriptor  descriptor)
    {
        String    tagname;
        Element   child;
        String    pcdata;


        // Serves the web-app, filter and servlet descriptors alike, through the shared Descriptor
        // type.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                // small-icon and large-icon are each accepted once, must be non-empty, and are
                // stored as path text.
                if (tagname.equals(TAGNAME_SMALL_ICON))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (descriptor.getSmallIcon() == null)
                            descriptor.setSmallIcon(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, TAGNAME_SMALL_ICON);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, TAGNAME_SMALL_ICON);
                }
                else if (tagname.equals(TAGNAME_LARGE_ICON))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (descriptor.getLargeIcon() == null)
                            descriptor.setLargeIcon(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, TAGNAME_LARGE_ICON);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, TAGNAME_LARGE_ICON);
                }
                else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_ICON);
            }
        }
    }




    /** Processes the "display-name" element. */
    protected void processDisplayName(Element element, Descriptor descriptor)
    {
        String  pcdata;


        // Trimmed text, so whitespace-only content fails the length test with
        // MESSAGE_MISSING_PCDATA.
        pcdata = getElementText(element);

        if ((pcdata != null) && (pcdata.length() > 0))
        {
            // A second display-name on the same descriptor throws instead of overwriting.
            if (descriptor.getDisplayName() == null)
                descriptor.setDisplayName(pcdata);
            else
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, TAGNAME_DISPLAY_NAME);
        }
        else
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, TAGNAME_DISPLAY_NAME);
    }




    /** Processes the "description" element. */
    protected void processDescription(Element element, Descriptor descriptor)
    {
        String  pcdata;


        // Same once-only, non-empty rule as processDisplayName, applied to description.
        pcdata = getElementText(element);

        if ((pcdata != null) && (pcdata.length() > 0))
        {
            if (descriptor.getDescription() == null)
                descriptor.setDescription(pcdata);
            else
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, TAGNAME_DESCRIPTION);
        }
        else
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, TAGNAME_DESCRIPTION);
    }




    /** Processes the "init-param" element. */
    protected void processInitParameter(Element element, Descriptor descriptor)
    {
        InitParameter   parameter;
        InitParameters  parameters;


        // getInitParameter has already required param-name and param-value, so the name used below
        // is non-null.
        parameter = getInitParameter(element);
        // For the web-app this is the context-parameter store. For a filter or servlet it is the
        // per-descriptor store set right after the descriptor was created.
        parameters = descriptor.getInitParameters();

        // Parameter names must be unique within one store. The same name may appear in a different
        // servlet, filter or the context.
        if (!parameters.hasInitParameter(parameter.getName()))
            parameters.putInitParameter(parameter);
        else
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_ALREADY_HAVE_INIT, parameter.getName());
    }
	
	
	
	
	/** Processes the "run-as" element. */
    protected RunAs getRunAs(Element  element)
		{
			RunAs    runAs;
			String   tagname;
			Element  child;
			String   pcdata;
			
			
			// Reads an optional description and a required role-name. The role is not checked
			// against the declared security roles here.
			runAs = new RunAs(this);

			for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
			{
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					child = (Element) node;
					tagname = child.getTagName();

					// description is accepted once and must be non-empty.
					if (tagname.equals(TAGNAME_DESCRIPTION))
					{
						pcdata = getElementText(child);

						if ((pcdata != null) && (pcdata.length() > 0))
						{
							if (runAs.getDescription() == null)
								runAs.setDescription(pcdata);
							else
								throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
						}
						else
							throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
					}
					else if (tagname.equals(TAGNAME_ROLE_NAME))
					{
						// role-name is accepted once and must be non-empty.
						pcdata = getElementText(child);

						if ((pcdata != null) && (pcdata.length() > 0))
						{
							if (runAs.getRoleName() == null)
								runAs.setRoleName(pcdata);
							else
								throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
						}
						else
							throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
					}
					else
						throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_WEB_RESOURCE_COLLECTION);
				}
			}
			
			// The role-name element is required.
			if (runAs.getRoleName() == null)
				throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_ROLE_NAME);
			
			// Reached only when role-name was set, because of the check just above.
			return (runAs);
		}
	
	
    /** Processes the "web-resource-collection" element. */
    protected WebResourceCollection getWebResourceCollection(Element  element)
    {
        WebResourceCollection  collection;
        String                 tagname;
        Element                child;
        String                 pcdata;
        WebResourceMapping     mapping;


        // Create the collection and process the children.
        collection = new WebResourceCollection(this);

        // Accepts one web-resource-name, one description, and any number of distinct url-pattern
        // and http-method children.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                // web-resource-name is the collection's key within its constraint and is required
                // below.
                if (tagname.equals(TAGNAME_WEB_RESOURCE_NAME))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (collection.getName() == null)
                            collection.setName(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_DESCRIPTION))
                {
                    // description is optional and accepted once.
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (collection.getDescription() == null)
                            collection.setDescription(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_URL_PATTERN))
                {
                    // Each url-pattern is canonicalized with PathUtils.canonicalizePath before it
                    // is stored as a WebResourceMapping.
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        // A url-pattern already present in the collection throws
                        // MESSAGE_DUPLICATE_WEB_RES_URL instead of being stored again.
                        if (!collection.hasMapping(pcdata))
                        {
                            mapping = new WebResourceMapping(this);
                            mapping.setURLPattern(PathUtils.canonicalizePath(pcdata));
                            collection.putMapping(mapping);
                        }
                        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_WEB_RES_URL, pcdata);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_HTTP_METHOD))
                {
                    // HTTP methods are stored as written. A repeated method throws, and a
                    // collection with no http-method children is allowed.
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (!collection.hasHttpMethod(pcdata))
                            collection.putHttpMethod(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_WEB_RES_METHOD, pcdata);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_WEB_RESOURCE_COLLECTION);
            }
        }

        // Make sure the collection is valid.
        pcdata = collection.getName();

        // Only the name is required; a collection with no url-pattern passes this check.
        if (pcdata != null)
            return(collection);
        else
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_WEB_RESOURCE_NAME);
    }




    /** Processes the "auth-constraint" element. */
    protected AuthorizationConstraint getAuthorizationConstraint(Element  element)
    {
        AuthorizationConstraint  constraint;
        String                   tagname;
        Element                  child;
        String                   pcdata;


        // Create the constraint and process the children.
        constraint = new AuthorizationConstraint(this);

        // Accepts an optional description and any number of distinct role-name children.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                // description is optional and accepted once.
                if (tagname.equals(TAGNAME_DESCRIPTION))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (constraint.getDescription() == null)
                            constraint.setDescription(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_ROLE_NAME))
                {
                    // Duplicate role names within one auth-constraint throw
                    // MESSAGE_DUPLICATE_ROLE_NAME. "*" is stored like any other name and is only
                    // special in validation.
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (!constraint.hasRoleName(pcdata))
                            constraint.putRoleName(pcdata);
                        else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ROLE_NAME, pcdata);
                    }
                    else throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_AUTH_CONSTRAINT);
            }
        }

        // No child is required, so an empty auth-constraint yields a constraint with no role
        // names.
        return (constraint);
    }




    /** Processes the "user-data-constraint" element. */
    protected UserDataConstraint getUserDataConstraint(Element  element)
    {
        UserDataConstraint  constraint;
        String              tagname;
        Element             child;
        String              pcdata;


        // Create the constraint and process the children.
        constraint = new UserDataConstraint(this);

        // Accepts an optional description and a required transport-guarantee.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                if (tagname.equals(TAGNAME_DESCRIPTION))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (constraint.getDescription() == null)
                            constraint.setDescription(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_TRANSPORT_GUARANTEE))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        // The guarantee is stored as given; its value is not checked against a
                        // fixed set here.
                        if (constraint.getTransportGuarantee() == null)
                            constraint.setTransportGuarantee(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_USER_DATA_CONSTRAINT);
            }
        }

        // Make sure the constraint is valid.
        if (constraint.getTransportGuarantee() != null)
            return (constraint);
        else
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_TRANSPORT_GUARANTEE);
    }




    /** Processes the "form-login-config" element. */
    protected FormLoginConfiguration getFormLoginConfiguration(Element  element)
    {
        FormLoginConfiguration  configuration;
        String                  tagname;
        Element                 child;
        String                  pcdata;


        // Create the configuration and process its children.
        configuration = new FormLoginConfiguration(this);

        // The error message for an unexpected child names login-config as the parent tag.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                // form-login-page and form-error-page are each accepted once and must be
                // non-empty.
                if (tagname.equals(TAGNAME_FORM_LOGIN_PAGE))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (configuration.getLoginPage() == null)
                            configuration.setLoginPage(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_FORM_ERROR_PAGE))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (configuration.getErrorPage() == null)
                            configuration.setErrorPage(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_LOGIN_CONFIG);
            }
        }

        // Make sure the configuration is valid.
        if (configuration.getLoginPage() == null)
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_FORM_LOGIN_PAGE);

        // Both pages are required. The login page is checked first, so when both are missing the
        // error names form-login-page.
        if (configuration.getErrorPage() == null)
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_FORM_ERROR_PAGE);

        // Reached only with both pages set.
        return (configuration);
    }




    /** Processes the "security-role-ref" element. */
    protected SecurityRoleReference getSecurityRoleReference(Element  element)
    {
        SecurityRoleReference  reference;
        String                 tagname;
        Element                child;
        String                 pcdata;


        // Create the reference and process the children.
        reference = new SecurityRoleReference(this);

        // Accepts description, role-name and role-link, each at most once.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                // description is optional and accepted once.
                if (tagname.equals(TAGNAME_DESCRIPTION))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (reference.getDescription() == null)
                            reference.setDescription(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_ROLE_NAME))
                {
                    // role-name must be non-empty and appear once.
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (reference.getName() == null)
                            reference.setName(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_ROLE_LINK))
                {
                    // role-link must be non-empty and appear once.
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (reference.getLink() == null)
                            reference.setLink(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, TAGNAME_SECURITY_ROLE_REF);
            }
        }

        // Make sure the reference is valid.
        if (reference.getName() != null)
        {
            // Both role-name and role-link are required, checked in that order.
            // validateServletSecurityRoles relies on the link being present.
            if (reference.getLink() != null)
                return (reference);
            else
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_ROLE_LINK);
        }
        else
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_ROLE_NAME);
    }




    /** Processes the "init-param" element. */
    protected InitParameter getInitParameter(Element  element)
    {
        InitParameter  parameter;
        String         tagname;
        Element        child;
        String         pcdata;


        // Create the parameter and process the children.
        parameter = new InitParameter(this);

        // The message for an unexpected child names both possible parents, context-param and
        // init-param, because this parser serves both.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                child = (Element) node;
                tagname = child.getTagName();

                // param-name must be non-empty and appear once.
                if (tagname.equals(TAGNAME_PARAM_NAME))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        if (parameter.getName() == null)
                            parameter.setName(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else if (tagname.equals(TAGNAME_PARAM_VALUE))
                {
                    pcdata = getElementText(child);

                    // Unlike the other elements, an empty param-value is accepted. getElementText
                    // returns "" for an empty element, so <param-value/> stores "", and the null
                    // test never rejects it.
                    if (pcdata != null)
                    {
                        if (parameter.getValue() == null)
                            parameter.setValue(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                }
                else if (tagname.equals(TAGNAME_DESCRIPTION))
                {
                    pcdata = getElementText(child);

                    if ((pcdata != null) && (pcdata.length() > 0))
                    {
                        // description is optional and accepted once.
                        if (parameter.getDescription() == null)
                            parameter.setDescription(pcdata);
                        else
                            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_DUPLICATE_ELEMENT, tagname);
                    }
                    else
                        throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_PCDATA, tagname);
                }
                else
                    throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_NOT_ALLOWED_ELEMENT, tagname, "context-param/init-param");
            }
        }

        // Make sure the parameter is valid.
        if (parameter.getName() != null)
        {
            // Both param-name and param-value are required, checked in that order. Because an
            // empty value is stored as "", only an absent param-value element fails here.
            if (parameter.getValue() != null)
                return (parameter);
            else
                throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_PARAM_VALUE);
        }
        else
            throw new LocalizedIllegalArgumentException(CLASS, MESSAGE_MISSING_ELEMENT, TAGNAME_PARAM_NAME);
    }




    /** Returns the trimmed text for the given element. */
    protected String getElementText(Element element)
    {
        // The trimming variant is the one every process method uses, so surrounding whitespace in
        // descriptor values is dropped.
        return(getElementText(element, true));
    }




    /**
    * Returns the text for the given element. An element can have more
    * than one text child, for instance when an entity reference is part
    * of the PCDATA. The pieces are concatenated in the order in which
    * they're encountered; when trimming, each piece is trimmed and the
    * pieces are separated by newlines.
    */
    protected String getElementText(Element element, boolean trim)
    {
        StringBuffer  s;
        short         type;
        Text          text;
        int           count;

        // The result is built in a fresh buffer, and count counts only the text pieces appended in
        // trim mode.
        s = new StringBuffer();
        text = null;
        count = 0;

        // Only direct children are read. Text inside nested elements is ignored, and so is the
        // content of an entity-reference node, since its type is neither text nor CDATA.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            type = node.getNodeType();
            // Plain text and CDATA sections count the same, so <![CDATA[x]]> yields "x".
            if ((type == Node.TEXT_NODE) || (type == Node.CDATA_SECTION_NODE))
            {
                text = (Text) node;

                if (trim)
                {
                    // For example, with trim on, the pieces "  a ", "   " and " b" give "a\n\nb":
                    // the whitespace-only piece becomes empty but still adds a separator. With
                    // trim off, the same pieces are joined raw with no separators.
                    if (count > 0)
                        s.append("\n");

                    s.append(text.getData().trim());
                    count++;
                }
                else s.append(text.getData());
            }
        }

        // Never null. An element with no text children yields "", which is why the callers' length
        // tests, not their null tests, catch empty content.
        return(s.toString());
    }




    /** Sets the distributable value of the receiver. */
    public void setDistributable(boolean distributable)
    {
        // Public setter; processDistributable and mergeDistributable also go through it.
        this.m_distributable = distributable;
    }




    /** Returns the distributable value of the receiver. */
    public boolean isDistributable()
    {
        // Read by processDistributable to detect a second distributable element.
        return this.m_distributable;
    }	
	



    /** Returns the filter descriptors of the receiver. */
    public FilterDescriptors getFilterDescriptors()
    {
        // Returns the live store, not a copy, so changes through it affect this descriptor.
        return this.m_filterDescriptors;
    }




    /** Returns the filter mappings for the receiver. */
    public FilterMappings getFilterMappings()
    {
        // The store holds mappings by URL pattern and by servlet name together.
        return this.m_filterMappings;
    }  
	
	
	
	
	
    /** Returns the listener descriptors of the receiver. */
    public ListenerDescriptors getListenerDescriptors()
    {
        // Listeners are keyed by class name in this store.
        return this.m_listenerDescriptors;
    }
	




    /** Returns the servlet descriptors of the receiver. */
    public ServletDescriptors getServletDescriptors()
    {
        // Servlets are keyed by servlet-name in this store.
        return this.m_servletDescriptors;
    }




    /** Returns the servlet mappings for the receiver. */
    public ServletMappings getServletMappings()
    {
        // Servlet mappings are keyed by canonical URL pattern in this store.
        return this.m_servletMappings;
    }




    /** Returns the session configuration for the receiver. */
    public SessionConfiguration getSessionConfiguration()
    {
        // Null when the document had no session-config and none was merged in.
        return this.m_sessionConfiguration;
    }




    /** Returns the MIME mappings for the receiver. */
    public MimeMappings getMimeMappings()
    {
        // Keyed by extension.
        return this.m_mimeMappings;
    }




    /** Returns the welcome file list for the receiver. */
    public WelcomeFileList getWelcomeFileList()
    {
        // One shared list gathers the files from all welcome-file-list elements.
        return this.m_welcomeFileList;
    }


    /** Returns the error page descriptors for the receiver. */
    public ErrorPageDescriptors getErrorPageDescriptors()
    {
        // Keyed by the key derived from error code or exception type.
        return this.m_errorPageDescriptors;
    }




    /** Returns the tag library descriptors for the receiver. */
    public TagLibraryDescriptors getTagLibraryDescriptors()
    {
        // Keyed by taglib-uri. Locations may already be replaced by their extracted counterparts.
        return this.m_tagLibraryDescriptors;
    }




    /** Returns the resource references for the receiver. */
    public ResourceReferences getResourceReferences()
    {
        // Returns the store itself, while getResourceRefs below returns an enumeration of the same
        // references.
        return this.m_resourceReferences;
    }




    /** Returns the resource env references for the receiver. */
    public Enumeration getResourceEnvRefs()
    {
        // Unlike its neighbours, this returns an enumeration of the elements rather than the
        // store.
        return this.m_resourceEnvReferences.elements();
    }




    /** Returns the security constraints for the receiver. */
    public SecurityConstraints getSecurityConstraints()
    {
        // Constraints whose auth-constraint role names were checked by validate.
        return this.m_securityConstraints;
    }




    /** Returns the login configuration for the receiver. */
    public LoginConfiguration getLoginConfiguration()
    {
        // Null when the document had no login-config and none was merged in.
        return this.m_loginConfiguration;
    }




    /** Returns the security roles for the receiver. */
    public SecurityRoles getSecurityRoles()
    {
        // The declared roles that validate matches auth-constraint role names against.
        return this.m_securityRoles;
    }
	
	
	

    /** Returns the environment entries for the receiver. */
    private EnvironmentEntries getEnvironmentEntries()
    {
        // Private; external callers reach the entries through getEnvEntries.
        return this.m_environmentEntries;
    }




    /** Returns the ejb references for the receiver. */
    private EjbReferences getEjbReferences()
    {
        // Private; external callers use getEjbRefs.
        return this.m_ejbReferences;
    }




    /** Returns the ejb local references for the receiver. */
    private EjbLocalReferences getEjbLocalReferences()
    {
        // Private; external callers use getEjbLocalRefs.
        return this.m_ejbLocalReferences;
    }




    /** Returns the anonymous init parameters for the receiver. */
    public InitParameters getAnonymousInitParameters()
    {
        // This store is not where context-param values go; see the field comment.
        return this.m_anonymousInitParameters;
    }




    /** Parses the specified name based on the syntax properties. */
    public Name parse(String name)
        throws NamingException
    {
        // Depends on m_syncax having been set by initialize. For example, parse("jdbc/Orders")
        // yields a two-component name, "jdbc" then "Orders".
        return(new CompoundName(name, this.m_syntax));
    }




    /**
    * Merges the distributable flags - if either one is set, the
    * receiver becomes distributable.
    */
    protected void mergeDistributable(boolean distributable, boolean otherDistributable)
    {
        // The two flags are combined with OR. For example, false and true sets the receiver to
        // true, while false and false leaves the current value unchanged rather than clearing it.
        if (distributable || otherDistributable)
            setDistributable(true);
    }




    /** Adds the entries of the other store that the merged store lacks. */
    protected void mergeKeyedStores(KeyedStore mergedStore, KeyedStore otherStore)
    {
        Enumeration  keys;
        String       key;


        // Entries already in the merged store take precedence. For example, merged keys {a, b}
        // with other keys {b, c} end up as {a, b, c}, with b kept from the merged store.
        for (keys = otherStore.keys(); keys.hasMoreElements();)
        {
            key = (String) keys.nextElement();

            // The other store's entry is added as returned by get, so its own put decides the key.
            if (!mergedStore.has(key))
                mergedStore.put(otherStore.get(key));
        }
    }




    /** Uses the other session configuration if there is none yet. */
    protected void mergeSessionConfiguration(SessionConfiguration mergedConfiguration, SessionConfiguration otherConfiguration)
    {
        // The decision uses the argument, but only the field is written, so callers should pass
        // the current m_sessionConfiguration as the first argument.
        if (mergedConfiguration == null)
            this.m_sessionConfiguration = otherConfiguration;
    }




    /** Uses the other login configuration if there is none yet. */
    protected void mergeLoginConfiguration(LoginConfiguration mergedConfiguration, LoginConfiguration otherConfiguration)
    {
        // Same rule for the login configuration: an existing value is kept, and only a null is
        // replaced.
        if (mergedConfiguration == null)
            this.m_loginConfiguration = otherConfiguration;
    }




    /** Adds the welcome files of the other list that the merged list lacks. */
    protected void mergeWelcomeFileLists(WelcomeFileList mergedList, WelcomeFileList otherList)
    {
        Enumeration  files;
        WelcomeFile  file;


        // Files are added in the other list's order after the merged list's own files, skipping
        // any the merged list already holds.
        for (files = otherList.getWelcomeFiles(); files.hasMoreElements();)
        {
            file = (WelcomeFile) files.nextElement();

            // Duplicates are detected with the same hasWelcomeFile test used during parsing.
            if (!mergedList.hasWelcomeFile(file))
                mergedList.putWelcomeFile(file);
        }
    }




    /** Adds the security constraints of the other set that the merged set lacks. */
    protected void mergeSecurityConstraints(SecurityConstraints mergedConstraints, SecurityConstraints otherConstraints)
    {
        Enumeration         constraints;
        SecurityConstraint  constraint;


        // Constraints are compared with hasSecurityConstraint, the same test used when parsing
        // rejects duplicates.
        for (constraints = otherConstraints.getSecurityConstraints(); constraints.hasMoreElements();)
        {
            constraint = (SecurityConstraint) constraints.nextElement();

            // Only constraints absent from the merged set are appended; existing ones are kept
            // untouched.
            if (!mergedConstraints.hasSecurityConstraint(constraint))
                mergedConstraints.putSecurityConstraint(constraint);
        }
    }




    /** Returns the string representation of the receiver. */
    public String toString()
    {
        // Shows only the class name, document, directory and archive; none of the parsed stores
        // are printed.
        StringBuffer  s;


        s = new StringBuffer();

        // The runtime class name is used, so a subclass prints its own name.
        s.append(getClass().getName());
        s.append("[document=");
        s.append(getDocument());
        s.append(", directory=");
        s.append(getDirectory());
        s.append(", archive=");
        s.append(getArchive());
        s.append("]");

        return(s.toString());
    }



    //~ EJB endpoint delegates

    public Enumeration getEnvEntries()
    {
        // Enumerates the entries stored by processEnvironmentEntry, which are unique by name.
        return m_environmentEntries.getEnvironmentEntries();
    }

    public Enumeration getEjbRefs()
    {
        // Enumerates the adapters created by processEjbReference.
        return m_ejbReferences.elements();
    }

    public Enumeration getResourceRefs()
    {
        // Same references as getResourceReferences, returned as an enumeration.
        return m_resourceReferences.getResourceReferences();
    }

    public Enumeration getEjbLocalRefs()
    {
        // Enumerates the adapters created by processEjbLocalReference.
        return m_ejbLocalReferences.elements();
    }

    // Mappings from jars in WEB-INF/lib to the locations of the tlds
    // extracted from them. They are used to replace jar locations in
    // the tag library descriptors.
    public void setLibToTempMappings(HashMap mappings) {
	// Keys are jar locations as they are written in taglib-location, and values are the
	// replacement locations. To take effect during parsing, the map must be set before initialize;
	// otherwise replaceTaglibLocations applies it afterwards.
	this.m_libToTempMappings = mappings;
    }
    
    /**
     * Returns the map as set, which may be null.
     */
    public HashMap getLibToTempMappings() {
	return this.m_libToTempMappings;
    }
    
    /**
     * Applies the jar-to-location map to tag libraries that are already stored, for a map supplied
     * after parsing.
     */
    public void replaceTaglibLocations() {
	Enumeration tagLibs = m_tagLibraryDescriptors.getTagLibraryDescriptors();

	while ( tagLibs.hasMoreElements() ) {
	
	   TagLibraryDescriptor tdescriptor = (TagLibraryDescriptor) tagLibs.nextElement();
	   // processTagLibraryDescriptor requires taglib-location before storing a descriptor, so
	   // location is non-null here.
	   String location = tdescriptor.getLocation();
	    

	   // Only locations ending in ".jar" are candidates; all others are left as they are.
	   if ( location.endsWith(".jar") ) {

	       // A null or empty map leaves every descriptor unchanged.
	       if (m_libToTempMappings != null && m_libToTempMappings.size() > 0 ) {
	           // The lookup uses the stored location exactly as written, so a key must match it
	           // character for character.
	           String mappedLocation = (String) m_libToTempMappings.get(location);
	           if ( mappedLocation != null ) {
		       // The descriptor is updated in place. A jar location without a map entry keeps its
		       // original value.
		       tdescriptor.setLocation(mappedLocation);
 	           }				
	       }
	   }	
	}    
    }
}
