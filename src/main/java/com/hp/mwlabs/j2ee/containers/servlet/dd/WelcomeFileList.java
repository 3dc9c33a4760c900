package com.hp.mwlabs.j2ee.containers.servlet.dd;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The ordered list of welcome files to try if a directory is accessed
 * without specifying a file within it.
 *
 * This element corresponds to the <i>welcome-file-list</i> element.
 *
 */
public class WelcomeFileList
  extends AbstractDeploymentEntity
{
  /** Class name of this entity. */
  public static final String CLASS = WelcomeFileList.class.getName();

  //-------MEMBER - PRIVATE VARIABLES--------
  private Vector m_welcomeFiles = new Vector();

  //------- PUBLIC METHODS --------

  /** Constructor for the class WelcomeFileList. */
  public WelcomeFileList(DeploymentDescriptor dd)
  {
    super(dd);
  }

  /** Create and return a new WelcomeFile. */
  public WelcomeFile createWelcomeFile()
  {
    return new WelcomeFile(getDeploymentDescriptor());
  }

  /** Put the specified welcome file in the list. */
  public void putWelcomeFile(WelcomeFile welcomeFile)
  {
    m_welcomeFiles.add(welcomeFile);
    return;
  }

  /** Check whether the specified welcome file is in the list. */
  public boolean hasWelcomeFile(WelcomeFile welcomeFile)
  {
    return m_welcomeFiles.contains(welcomeFile);
  }

  /** Return an enumeration of the welcome files. */
  public Enumeration getWelcomeFiles()
  {
    return m_welcomeFiles.elements();
  }

  /** Remove all welcome files. */
  public void removeWelcomeFiles()
  {
    m_welcomeFiles.clear();
    return;
  }

  /** Return the welcome file count. */
  public int getWelcomeFileCount()
  {
    return m_welcomeFiles.size();
  }

  /**
   * Allow access to the store of welcome files for subclasses.
   */
  protected Vector getWelcomeFilesStore()
  {
    return m_welcomeFiles;
  }

  /** Return the string representation of this. */
  public String toString()
  {
    return (getClass().getName() + "["
	    + "deploymentDescriptor=" + getDeploymentDescriptor()
	    + ", welcomeFiles=" + getWelcomeFilesStore()
	    + "]");
  }
}
