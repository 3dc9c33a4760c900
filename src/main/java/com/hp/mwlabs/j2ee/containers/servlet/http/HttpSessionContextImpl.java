/*
 * Implements HttpSessionContext with no sessions: getIds always yields an empty enumeration, and
 * getSession returns null for every id.
 */
package com.hp.mwlabs.j2ee.containers.servlet.http;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class HttpSessionContextImpl implements HttpSessionContext {

	public static final String CLASS = HttpSessionContextImpl.class.getName();
	private Vector m_ids = null;

	/**
	 * @deprecated Method getIds is deprecated
	 */
	public Enumeration getIds()  {
		// The empty Vector is created on the first getIds call, so toString shows "ids=null" until
		// then.
		if(m_ids == null){
			m_ids = new Vector(0);
		}
		return m_ids.elements();
	}

	public HttpSession getSession(String id)  {
		return null;
	}

	public String toString(){
	    return (new StringBuffer()).append(getClass().getName()).append("[ids=").append(m_ids).append("]").toString();
	}
}
