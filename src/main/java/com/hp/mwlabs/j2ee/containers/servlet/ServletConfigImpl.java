package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mwlabs.j2ee.containers.servlet.dd.InitParameters;

import javax.servlet.ServletConfig;

/**
 * <p>This class implements the <code>ServletConfig</code> interface.</p>
 *
 */

public final class ServletConfigImpl extends AbstractConfig implements ServletConfig {

  public static final String CLASS = ServletConfigImpl.class.getName();

  private String m_servletName;

  /**
   * <p>Creates a new concrete configuration instance.</p>
   *
   * @param application The web application.
   * @param initParameters Initialization parameters.
   * @param servletName The servlet's name.
   */

  public ServletConfigImpl(WebApplicationBean application, InitParameters initParameters, String servletName) {
    super(application, initParameters);
    m_servletName = servletName;
  }

  /**
   * @see ServletConfig#getServletName()
   */

  public final String getServletName() {
    return m_servletName;
  }

  /**
   * <p>Returns a textual representation of this object.</p>
   */

  public String toString() {

    return getClass().getName() +
           "[application=" + getServletContext() +
           ", initParameters=" + getInitParameters() +
           ", servletName=" + getServletName() + "]";
  }
}
