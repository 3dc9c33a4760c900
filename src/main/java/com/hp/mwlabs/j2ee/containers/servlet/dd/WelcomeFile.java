package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;

/**
 * A welcome file name to open if the request applies to a directory.
 * <p>
 * WelcomeFiles only accept valid file names, i.e. no leading slashes,
 * no ending slashes, no *s and no "..".
 *
 * This entity corresponds to the <i>welcome-file</i> element.
 *
 */
public class WelcomeFile
  extends AbstractDeploymentEntity
{
  /** Class name for localization purposes. */
  public static final String CLASS = WelcomeFile.class.getName();

  //------- STATIC - PRIVATE VARIABLES --------
  private static final String MESSAGE_INVALID_WELCOME = "invalidWelcome";

  //------- MEMBER - PRIVATE VARIABLES --------
  private String m_fileName = null;

  /** Check that the given file name is a valid welcome file name. */
  public static boolean isValidWelcomeFile(String fileName)
  {
    boolean result = false;

    if (fileName != null && fileName.length() > 0)
    {
      if ((!fileName.startsWith("/")) &&
	  (!fileName.endsWith("/")) &&
	  (fileName.indexOf('*') == -1) &&
	  (fileName.indexOf("..") == -1))
      {
	result = true;
      }
    }

    return result;
  }

  //------- PUBLIC METHODS --------

  /** Constructor for the class WelcomeFile. */
  public WelcomeFile(DeploymentDescriptor dd)
  {
    super(dd);
  }

  //------- ACCESSORS --------

  /**
   * Set the fileName property.
   * @member m_fileName Set m_fileName to fileName.
   * @param fileName The new file name to set.
   * @throws LocalizedIllegalArgumentException If fileName is not a valid
   * welcome file name.
   */
  public void setFileName(String fileName)
  {
    if (fileName != null)
    {
      if (!isValidWelcomeFile(fileName))
      {
	throw new LocalizedIllegalArgumentException(CLASS,
						    MESSAGE_INVALID_WELCOME,
						    fileName);
      }
    }

    m_fileName = fileName;
  }

  /** Return the fileName property. */
  public String getFileName()
  {
    return m_fileName;
  }

  /** Return the string representation of this. */
  public String toString()
  {
    return (getClass().getName() + "["
	    + "deploymentDescriptor=" + getDeploymentDescriptor()
	    + ", fileName=" + getFileName()
	    + "]");
  }
}
