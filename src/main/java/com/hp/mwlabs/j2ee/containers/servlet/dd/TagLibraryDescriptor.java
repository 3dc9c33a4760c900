package com.hp.mwlabs.j2ee.containers.servlet.dd;

import com.hp.mw.common.xml.DomUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A JSP tag library taglib descriptor.
 */
public class TagLibraryDescriptor
  extends AbstractDeploymentEntity
  implements KeyedObject
{
  public static final String CLASS = TagLibraryDescriptor.class.getName();
  
  /**
   * The URI is also this object's key in a keyed store. It stays null until set.
   */
  private String m_uri = null;
  private String m_location = null;
  
  /**
   * Constructs a tag library descriptor with the given deployment descriptor.
   */
  public TagLibraryDescriptor( DeploymentDescriptor deploymentDescriptor)
  {
    super( deploymentDescriptor);
  }
  
  /**
   * Sets the URI for this taglib descriptor.
   */
  public void setURI( String uri)
  {
    m_uri = uri;
  }
  
  /**
   * Returns the URI for this taglib descriptor.
   */
  public String getURI()
  {
    return m_uri;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // KeyedObject API
  
  /**
   * Returns the key for this tag library descriptor (using the URI).
   */
  public String getKey()
  {
    return getURI();
  }
  
  /**
   * Sets the location of the JSP taglib descriptor.
   */
  public void setLocation( String location)
  {
    m_location = location;
  }
  
  /**
   * Returns the location of the JSP taglib descriptor.
   */
  public String getLocation()
  {
    return m_location;
  }
  
  /**
   * Method that gets the JSP 1.2 Event Listeners from the taglib descriptor.  <br>
   * 
   * @return listener list if one exists <br>
   * 			      		null otherwise	
   */
  public ListenerDescriptors getListenerDescriptors(){
	  Document taglibXML = null;
	  Element docRootElement = null;
	  NodeList nodes = null;
	  String jspVersion = null;
	  Element element = null;
	  ArrayList listenerClasses = null;
	  ListenerDescriptors listeners = null;
	  ListenerDescriptor listener = null;
	  
	  // The location must be a URL string. A malformed one throws, is caught below, and the method
	  // returns null. The stream is closed by try-with-resources.
	  try (InputStream tldStream = new URL(m_location).openStream()) {
		  taglibXML = DomUtils.parseDocument(tldStream);
		  
		  docRootElement = taglibXML.getDocumentElement();
		  
		  // With any other root element, jspVersion stays null and no listeners are read.
		  if(docRootElement.getTagName().equals("taglib")){
			  //get the jsp version
			  nodes = docRootElement.getElementsByTagName("jsp-version");
			  // Only the first jsp-version element and its first text child are used, trimmed. For
			  // example, " 1.2 " becomes "1.2".
			  if(nodes.getLength()>0){
				  element = (Element) nodes.item(0);
				  if(element.hasChildNodes()){
                      boolean done = false;
			          NodeList versionNodes = element.getChildNodes();
			          for(int i=0; i<versionNodes.getLength() && !done; i++){
    				      Node node = versionNodes.item(i);
    				      if(node.getNodeType() == Node.TEXT_NODE){
    				    	  done = true;
    	  				      jspVersion = ((Text)node).getData().trim();
    				      }
			          }  
			      }
			  }
		  }
		  
		  //get the listener tags if the taglib is JSP 1.2
		  if( jspVersion!=null && jspVersion.equals("1.2")) {
			  // getElementsByTagName searches all descendants, so listener-class elements at any
			  // depth are collected.
			  nodes = docRootElement.getElementsByTagName("listener-class");
			  listenerClasses = new ArrayList();
			  for(int n=0; n<nodes.getLength(); n++){
				  element = (Element) nodes.item(n);
				  if(element.hasChildNodes()){
                      boolean done = false;
			          NodeList listenerNodes = element.getChildNodes();
			          for(int i=0; i<listenerNodes.getLength() && !done; i++){
	    				      Node node = listenerNodes.item(i);
	    				      if(node.getNodeType() == Node.TEXT_NODE){
	    				    	  done = true;
	    				    	  // Only the first text child is taken. An element without a text
	    				    	  // child adds nothing.
	    				    	  String listenerClass = ((Text)node).getData().trim();
	    				    	  listenerClasses.add(listenerClass);
	    				      }
	    				  
			          }
			          
				  }  
			  }
		  }
		  

	  } catch(Exception e){
		  // Any I/O, parse or cast failure is printed and swallowed. Classes gathered before the
		  // failure are still turned into listeners below.
		  e.printStackTrace(System.err);
	  }
	  
	  // Returns null rather than an empty store when no listener class was found.
	  if(listenerClasses != null && listenerClasses.size() > 0){
		  ListIterator classIterator = listenerClasses.listIterator();
		  listeners = new ListenerDescriptors( getDeploymentDescriptor());
		  while(classIterator.hasNext()){
			  String listenerClass = (String)classIterator.next();
			  listener = new ListenerDescriptor( getDeploymentDescriptor());
			  listener.setClassName( listenerClass);
			  listeners.putListenerDescriptor(listener);
		  }
	  }
	  
	  
	return listeners;
	  
	  
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Object API

  public String toString()
  {
    return (new StringBuffer( getClass().getName())).
       append( "[deploymentDescriptor=").append( getDeploymentDescriptor()).
       append( ", uri=").append( getURI()).
       append( ", location=").append( getLocation()).
       append( "]").toString();
  }
}
