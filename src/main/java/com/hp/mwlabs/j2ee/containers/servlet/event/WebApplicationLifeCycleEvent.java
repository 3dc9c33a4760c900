package com.hp.mwlabs.j2ee.containers.servlet.event;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mwlabs.j2ee.containers.servlet.WebApplicationBean;

/**
 * Event raised when the life-cycle status of a WebApplicationBean changes,
 * either because the application was deployed or undeployed in the servlet
 * container.
 *
 */
public class WebApplicationLifeCycleEvent
{
  //------- STATIC - PRIVATE CONSTANTS --------
  private static final String CLASS = WebApplicationLifeCycleEvent.class.getName();
  private static final String MESSAGE_NULL_APPLICATION = "nullApplication";
  private static final String MESSAGE_INVALID_EVENT = "invalidEvent";

  //------- STATIC - PUBLIC CONSTANTS --------
  public static final int DEPLOYED = 0;
  public static final int UNDEPLOYED = 1;

  //------- MEMBER - PROTECTED VARIABLES --------
  protected WebApplicationBean m_application = null;
  /**
   * Starts at 0, the DEPLOYED code, until the constructor assigns it.
   */
  protected int m_event = 0;

  //------- PUBLIC METHODS --------

  /**
   * Constructor for the class WebApplicationLifeCycleEvent.
   */
  public WebApplicationLifeCycleEvent(WebApplicationBean source, int event)
  {
    super();

    // A null source is rejected here, so getWebApplication returns a non-null bean unless a
    // subclass reassigns m_application.
    if (source == null)
    {
      throw new LocalizedIllegalArgumentException(CLASS,
						  MESSAGE_NULL_APPLICATION);
    }

    // isValidEvent is protected, so a subclass can override it to accept more codes; the override
    // runs before the subclass constructor body.
    if (!isValidEvent(event))
    {
      throw new LocalizedIllegalArgumentException(CLASS,
						  MESSAGE_INVALID_EVENT,
						  new Integer(event));
    }

    m_application = source;
    m_event = event;
  }

  //------- PROTECTED METHODS --------

  /** Check whether the specified event is a valid one. */
  protected boolean isValidEvent(int event)
  {
    // Only 0 and 1 pass; any other int, such as 2 or -1, is rejected.
    return (event == DEPLOYED || event == UNDEPLOYED);
  }

  //------- ACCESSORS --------

  /**
   * Return the source of the event.
   * @return WebApplicationBean The object this event occurred onto.
   */
  public WebApplicationBean getWebApplication()
  {
    return m_application;
  }

  /**
   * Get the event.
   * @return int The event.
   */
  public int getEvent()
  {
    return m_event;
  }
}
