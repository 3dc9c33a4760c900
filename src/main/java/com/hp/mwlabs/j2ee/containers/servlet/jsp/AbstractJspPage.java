package com.hp.mwlabs.j2ee.containers.servlet.jsp;

import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspPage;

/**
 * This is an abstract JspPage implementation base class
 */
public abstract class AbstractJspPage implements JspPage {
    public static final String CLASS = AbstractJspPage.class.getName();

    /**
     * Each per-class entry in s_jspPropertySupportMap is an Object[3] laid out by these indexes:
     * the BeanInfo, then the read-method map, then the write-method map.
     */
    private static final int INDEX_BEAN_INFO = 0;
    private static final int INDEX_READ_METHODS = 1;
    private static final int INDEX_WRITE_METHODS = 2;

    /**
     * Each per-property entry is an Object[3] laid out by these indexes: the accessor Method, then
     * its PropertyEditor, then its PropertyDescriptor.
     */
    private static final int INDEX_METHOD = 0;
    private static final int INDEX_EDITOR = 1;
    private static final int INDEX_DESCRIPTOR = 2;

    /**
     * These values must match the pair order in s_jspTypeList, where the type code is the list
     * index divided by 2. For example, int.class at 8 and Integer.class at 9 both give 4, which is
     * TYPE_INTEGER.
     */
    private static final int TYPE_BOOLEAN = 0;
    private static final int TYPE_CHARACTER = 1;
    private static final int TYPE_BYTE = 2;
    private static final int TYPE_SHORT = 3;
    private static final int TYPE_INTEGER = 4;
    private static final int TYPE_LONG = 5;
    private static final int TYPE_FLOAT = 6;
    private static final int TYPE_DOUBLE = 7;
    private static final int TYPE_STRING = 8;
    private static final int TYPE_OBJECT = 9;

    /**
     * Keyed by bean Class. Entries are never removed, and access is guarded by synchronizing on
     * the map itself.
     */
    private static HashMap s_jspPropertySupportMap = new HashMap();
    private static ArrayList s_jspTypeList = new ArrayList(16);

    /**
     * Initializes the static data related to introspection support
     */
    static {
    	// Primitive at even index, wrapper at the following odd index. Reordering these breaks the
    	// TYPE_ codes and the index | 1 lookup in setProperties.
    	s_jspTypeList.add(boolean.class);
    	s_jspTypeList.add(Boolean.class);
    	
    	s_jspTypeList.add(char.class);
    	s_jspTypeList.add(Character.class);
    	
    	s_jspTypeList.add(byte.class);
    	s_jspTypeList.add(Byte.class);
    	
    	s_jspTypeList.add(short.class);
    	s_jspTypeList.add(Short.class);
    	
    	s_jspTypeList.add(int.class);
    	s_jspTypeList.add(Integer.class);
    	
    	s_jspTypeList.add(long.class);
    	s_jspTypeList.add(Long.class);
    	
    	s_jspTypeList.add(float.class);
    	s_jspTypeList.add(Float.class);
    	
    	s_jspTypeList.add(double.class);
    	s_jspTypeList.add(Double.class);
    	
    	s_jspTypeList.add(String.class);
    }

    /**
     * Gets the JSP property support data
     * @param bean Bean instance
     */
    protected static Object[] getPropertySupport(Object bean) {
    	Class clazz = bean.getClass();
    	Object[] propertySupport;
    	
    	// Introspection runs once per class. A failed introspection is cached as a null BeanInfo
    	// and is not retried.
    	synchronized (s_jspPropertySupportMap) {
    		propertySupport = (Object[]) s_jspPropertySupportMap.get(clazz);
    		if (propertySupport == null) {
        		propertySupport = new Object[3];
    	        
    	        BeanInfo beanInfo;
        		try {
        			beanInfo = Introspector.getBeanInfo(clazz);
    			} catch (IntrospectionException intrEx) {
    				beanInfo = null;
    			}
    			
    			propertySupport[INDEX_BEAN_INFO] = beanInfo;
    			propertySupport[INDEX_READ_METHODS] = null;
    			propertySupport[INDEX_WRITE_METHODS] = null;
    			
    			s_jspPropertySupportMap.put(clazz, propertySupport);
    		}
    	}
    	return propertySupport;
    }

    /**
     * Gets the JSP read method support data
     * @param bean Bean instance
     * @param property Bean property name
     */
    protected static Object[] getReadMethodSupport(Object bean, String property) {
    	Object[] readMethodSupport = null;
    	
        Object[] propertySupport = getPropertySupport(bean);
        // Returns null when the bean class could not be introspected.
        if (propertySupport[INDEX_BEAN_INFO] != null) {
	        // Locking the per-class array guards the lazily built method maps of that class only.
	        synchronized (propertySupport) {
				HashMap methodMap = (HashMap) propertySupport[INDEX_READ_METHODS];
				if (methodMap == null) {
					methodMap = new HashMap();
					propertySupport[INDEX_READ_METHODS] = methodMap;
				}

		        if (methodMap.containsKey(property)) {
		        	readMethodSupport = (Object[]) methodMap.get(property);
		        } else {
		        	readMethodSupport = new Object[3];

		        	Method method = null;
		        	PropertyEditor editor = null;
		        	PropertyDescriptor property_desc = null;
		        	
                    BeanInfo beanInfo = (BeanInfo) propertySupport[INDEX_BEAN_INFO];
			        PropertyDescriptor[] property_desclist = beanInfo.getPropertyDescriptors();
			        if (property_desclist != null && property_desclist.length > 0) {
				        	// Exact case match
					        for (int i = 0; i < property_desclist.length && property_desc == null; i++) {
					        	if (property_desclist[i].getName().equals(property)) {
					        		property_desc = property_desclist[i];
					        	}
					        }
					        
					        // Case insensitive match
					        if (property_desc == null) {
					        	property_desc = null;
					        	for (int i = 0; i < property_desclist.length && property_desc == null; i++) {
					        		if (property_desclist[i].getName().equalsIgnoreCase(property)) {
					        			property_desc = property_desclist[i];
					        		}
					        	}
					        }
					        
					        if (property_desc != null) {
								// An indexed descriptor yields the int-indexed getter; getProperty
								// then always reads element 0.
								if (property_desc instanceof IndexedPropertyDescriptor) {
									method = ((IndexedPropertyDescriptor) property_desc).getIndexedReadMethod();
								} else {
					        		method = property_desc.getReadMethod();
								}
					       		if (method != null) {
					        		Class editorClass = property_desc.getPropertyEditorClass();
					        		if (editorClass != null) {
					        			try {
					        				// If the editor cannot be created, editor stays null
					        				// and the value is returned unconverted.
					        				editor = (PropertyEditor) editorClass.newInstance();
					        			} catch (Throwable thr) {
					        				// Ignore
					        			}
					        		}
					        	}
					        }
			        }
			        
			        // Fallback for methods outside the descriptors: a no-argument, non-void method
			        // named "get" plus the property, ignoring case. For example, property "url"
			        // matches getURL.
			        if (method == null) {
					        MethodDescriptor[] method_desclist = beanInfo.getMethodDescriptors();
					        if (method_desclist != null && method_desclist.length > 0) {
					        	String readMethodName = new StringBuffer().append("get").append(property).toString();
			
						        for (int i = 0; i < method_desclist.length && method == null; i++) {
						        	if (method_desclist[i].getName().equalsIgnoreCase(readMethodName)) {
						        		method = method_desclist[i].getMethod();
						        		if (method.getReturnType().equals(void.class) || method.getParameterTypes().length > 0) {
						        			method = null;
						        		}								
								}
							}
					}
			        }
			        
					readMethodSupport[INDEX_METHOD] = method;
					readMethodSupport[INDEX_EDITOR] = editor;
					readMethodSupport[INDEX_DESCRIPTOR] = property_desc;
		        	
					// Misses are cached too, keyed by the spelling that was requested, so a later
					// lookup of the same name skips introspection.
					methodMap.put(property, readMethodSupport);
		        }
	        }
		}
        return readMethodSupport;
    }

    /**
     * Gets the JSP write method support data
     * @param bean Bean instance
     * @param property Bean property name
     */
    protected static Object[] getWriteMethodSupport(Object bean, String property) {
    	Object[] writeMethodSupport = null;
    	
        Object[] propertySupport = getPropertySupport(bean);
        if (propertySupport[INDEX_BEAN_INFO] != null) {
	        synchronized (propertySupport) {
				HashMap methodMap = (HashMap) propertySupport[INDEX_WRITE_METHODS];
				if (methodMap == null) {
					methodMap = new HashMap();
					propertySupport[INDEX_WRITE_METHODS] = methodMap;
				}

		        if (methodMap.containsKey(property)) {
		        	writeMethodSupport = (Object[]) methodMap.get(property);
		        } else {
		        	writeMethodSupport = new Object[3];

		        	Method method = null;
		        	PropertyEditor editor = null;
		        	PropertyDescriptor property_desc = null;
		        	
					BeanInfo beanInfo = (BeanInfo) propertySupport[INDEX_BEAN_INFO];
			        PropertyDescriptor[] property_desclist = beanInfo.getPropertyDescriptors();
			        if (property_desclist != null && property_desclist.length > 0) {
				        	// Exact case match
					        for (int i = 0; i < property_desclist.length && property_desc == null; i++) {
					        	if (property_desclist[i].getName().equals(property)) {
					        		property_desc = property_desclist[i];
					        	}
					        }
					        
					        // Case insensitive match
					        if (property_desc == null) {
					        	property_desc = null;
					        	for (int i = 0; i < property_desclist.length && property_desc == null; i++) {
					        		if (property_desclist[i].getName().equalsIgnoreCase(property)) {
					        			property_desc = property_desclist[i];
					        		}
					        	}
					        }
					        
					        if (property_desc != null) {
								if (property_desc instanceof IndexedPropertyDescriptor) {
									method = ((IndexedPropertyDescriptor) property_desc).getIndexedWriteMethod();
								} else {
					        		method = property_desc.getWriteMethod();
								}
					       		if (method != null) {
					        		Class editorClass = property_desc.getPropertyEditorClass();
					        		if (editorClass != null) {
					        			try {
					        				editor = (PropertyEditor) editorClass.newInstance();
					        			} catch (Throwable thr) {
					        				// Ignore
					        			}
					        		}
					        	}
					        }
			        }
			        
			        // Fallback setter: a void method with exactly one parameter, named "set" plus
			        // the property, ignoring case.
			        if (method == null) {
					        MethodDescriptor[] method_desclist = beanInfo.getMethodDescriptors();
					        if (method_desclist != null && method_desclist.length > 0) {
					        	String writeMethodName = new StringBuffer().append("set").append(property).toString();
			
						        for (int i = 0; i < method_desclist.length && method == null; i++) {
						        	if (method_desclist[i].getName().equalsIgnoreCase(writeMethodName)) {
						        		method = method_desclist[i].getMethod();
						        		if (!method.getReturnType().equals(void.class) || method.getParameterTypes().length != 1) {
						        			method = null;
						        		}								
								}
							}
					}
			        }

					writeMethodSupport[INDEX_METHOD] = method;
					writeMethodSupport[INDEX_EDITOR] = editor;
					writeMethodSupport[INDEX_DESCRIPTOR] = property_desc;
		        	
					// only a property's own name is kept: request parameter names are any the client sends
					if (property_desc != null && property_desc.getName().equals(property)) {
						methodMap.put(property, writeMethodSupport);
					}
		        }
	        }
		}
        return writeMethodSupport;
    }

	/**
	 * Initializes the JSP page with the given ServletConfig
	 * @param config a ServletConfig object
	 * @throws ServletException
	 */
	public void init(ServletConfig config) throws ServletException {
		// Stored before jspInit so that jspInit can already call getServletConfig.
		m_config = config;
		jspInit();
	}

	/**
	 * Returns the servlet configuration related data for this JspPage
	 */
	public ServletConfig getServletConfig() {
		return m_config;
	}

	/**
	 * Returns the servlet information string for this JspPage
	 */
	public String getServletInfo() {
		return "Default JspPage implementation base";
	}

	/**
	 * Invoked when this JspPage object is first created; performs any initialization required
	 */
	public void jspInit() {
	}

	/**
	 * Invoked whenever the servlet container receives a service request to be handled by this
	 * JspPage
	 * @param request the client request
	 * @param response the JspPage's response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// A request that is not HTTP fails here with ClassCastException.
		_jspService((HttpServletRequest) request, (HttpServletResponse) response);
	}

	/**
	 * Actually handles the JspPage's request
	 * @param request the client request
	 * @param response the JspPage's response
	 * @throws ServletException
	 * @throws IOException
	 */
	public abstract void _jspService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

	
	/**
	 * Gets a bean property value
	 * @param bean Bean instance
	 * @param property Bean property name
	 * @throws JspException
	 */
	protected Object getProperty(Object bean, String property) throws JspException {
        Object[] readMethodSupport = getReadMethodSupport(bean, property);
        if (readMethodSupport[INDEX_METHOD] != null) {
        	Method method = (Method) readMethodSupport[INDEX_METHOD];
        	PropertyEditor editor = (PropertyEditor) readMethodSupport[INDEX_EDITOR];
        	try {
        		Object value;
        		
	        	if (readMethodSupport[INDEX_DESCRIPTOR] instanceof IndexedPropertyDescriptor) {
	        		// Indexed properties are read at index 0 only.
	        		value = method.invoke(bean, new Object[] { new Integer(0) });
	        	} else {
	        		value = method.invoke(bean, null);
	        	}
                if (editor != null) {
                	// the editor is shared by every request for this property
                	synchronized (editor) {
                		editor.setValue(value);
                		value = editor.getAsText();
                	}
            	}
    			// When an editor exists, the result is its text form rather than the property
    			// object.
    			return value;
        	} catch (Throwable thr) {
            	throw new JspException(thr);
		}
        }
        // Also reached when the class could not be introspected but support data was returned.
        throw new JspException(new NoSuchFieldError(property));
	}

	/**
	 * Sets a bean property value
	 * @param bean Bean instance
	 * @param property Bean property name
	 * @param value Bean property value
	 * @throws JspException
	 */
	protected void setProperty(Object bean, String property, boolean value) throws JspException {
		// The primitive overloads box the value so that all type matching happens in the Object
		// overload.
		setProperty(bean, property, new Boolean(value));
	}

	/**
	 * Sets a bean property value
	 * @param bean Bean instance
	 * @param property Bean property name
	 * @param value Bean property value
	 * @throws JspException
	 */
	protected void setProperty(Object bean, String property, char value) throws JspException {
		setProperty(bean, property, new Character(value));
	}

	/**
	 * Sets a bean property value
	 * @param bean Bean instance
	 * @param property Bean property name
	 * @param value Bean property value
	 * @throws JspException
	 */
	protected void setProperty(Object bean, String property, byte value) throws JspException {
		setProperty(bean, property, new Byte(value));
	}

	/**
	 * Sets a bean property value
	 * @param bean Bean instance
	 * @param property Bean property name
	 * @param value Bean property value
	 * @throws JspException
	 */
	protected void setProperty(Object bean, String property, short value) throws JspException {
		setProperty(bean, property, new Short(value));
	}

	/**
	 * Sets a bean property value
	 * @param bean Bean instance
	 * @param property Bean property name
	 * @param value Bean property value
	 * @throws JspException
	 */
	protected void setProperty(Object bean, String property, int value) throws JspException {
		setProperty(bean, property, new Integer(value));
	}

	/**
	 * Sets a bean property value
	 * @param bean Bean instance
	 * @param property Bean property name
	 * @param value Bean property value
	 * @throws JspException
	 */
	protected void setProperty(Object bean, String property, long value) throws JspException {
		setProperty(bean, property, new Long(value));
	}

	/**
	 * Sets a bean property value
	 * @param bean Bean instance
	 * @param property Bean property name
	 * @param value Bean property value
	 * @throws JspException
	 */
	protected void setProperty(Object bean, String property, float value) throws JspException {
		setProperty(bean, property, new Float(value));
	}

	/**
	 * Sets a bean property value
	 * @param bean Bean instance
	 * @param property Bean property name
	 * @param value Bean property value
	 * @throws JspException
	 */
	protected void setProperty(Object bean, String property, double value) throws JspException {
		setProperty(bean, property, new Double(value));
	}

	/**
	 * Sets a bean property value
	 * @param bean Bean instance
	 * @param property Bean property name
	 * @param value Bean property value
	 * @throws JspException
	 */
	protected void setProperty(Object bean, String property, Object value) throws JspException {
        Object[] writeMethodSupport = getWriteMethodSupport(bean, property);
        if (writeMethodSupport[INDEX_METHOD] != null) {
        	setProperty(bean, property, value, writeMethodSupport);
        } else {
        	throw new JspException(new NoSuchFieldError(property));
        }
	}

	/**
	 * Sets a bean property value
	 * @param bean Bean instance
	 * @param property Bean property name
	 * @param value Bean property value
	 * @param writeMethodSupport JSP write method support data
	 * @throws JspException
	 */
	protected void setProperty(Object bean, String property, Object value, Object[] writeMethodSupport) throws JspException {
		Method method = (Method) writeMethodSupport[INDEX_METHOD];
		PropertyEditor editor = (PropertyEditor) writeMethodSupport[INDEX_EDITOR];
		Class propertyClass;
		// An indexed setter takes (int index, value), so the property type is its second
		// parameter.
		if (writeMethodSupport[INDEX_DESCRIPTOR] instanceof IndexedPropertyDescriptor) {
	        propertyClass = method.getParameterTypes()[1];
		} else {
	        propertyClass = method.getParameterTypes()[0];
		}
        // A null value is typed as Object, which makes it TYPE_OBJECT below.
        Class valueClass = (value != null ? value.getClass() : Object.class);
        int valueClassType = TYPE_OBJECT;
        
		// An array must go to an array property and a non-array to a non-array property. A null
		// value therefore cannot be set on an array property.
		if (propertyClass.isArray() != valueClass.isArray()) {
            throw new JspException(new IllegalArgumentException(property));
		}
		
        if (!propertyClass.isArray()) {
	        int propertyType, valueType;
			int index = s_jspTypeList.indexOf(propertyClass);
	        // Rounding the index down to even maps primitive and wrapper to the same code. For
	        // example, Long.class at 11 becomes 10, and 10 / 2 is TYPE_LONG. Classes not in the
	        // list count as TYPE_OBJECT.
	        propertyType = (index >= 0 ? (index -= (index % 2)) / 2 : TYPE_OBJECT);
	        
	        index = s_jspTypeList.indexOf(valueClass);
	        // valueClassType stays TYPE_OBJECT for arrays, so array values never reach the editor.
	        valueClassType = valueType = (index >= 0 ? (index -= (index % 2)) / 2 : TYPE_OBJECT);
	
	        if (propertyType != valueType) {
	            // A null value is rejected for any primitive or wrapper property, including
	            // wrapper setters.
	            if (propertyType < TYPE_STRING && value == null) {
	                throw new JspException(new IllegalArgumentException("null"));
	            }
	
	            // Conversion by valueOf happens only without an editor. A value of another numeric
	            // type, such as an Integer for a long property, is rejected rather than widened.
	            if (propertyType < TYPE_STRING && editor == null) {
	            	if (valueType != TYPE_STRING && valueType != TYPE_OBJECT) {
	                    throw new JspException(new IllegalArgumentException(property));
	                }
	
	                try {
	                	switch (propertyType) {
	                	case TYPE_BOOLEAN:
	                		value = Boolean.valueOf(value.toString());
	                		break;
	                	case TYPE_CHARACTER:
	                		// An empty string throws here, and the exception is wrapped in a
	                		// JspException.
	                		value = new Character(value.toString().charAt(0));
	                		break;
	                	case TYPE_BYTE:
	                		// Unparsable text throws NumberFormatException, which is wrapped in a
	                		// JspException.
	                		value = Byte.valueOf(value.toString());
	                		break;
	                	case TYPE_SHORT:
	                		value = Short.valueOf(value.toString());
	                		break;
	                	case TYPE_INTEGER:
	                		value = Integer.valueOf(value.toString());
	                		break;
	                	case TYPE_LONG:
	                		value = Long.valueOf(value.toString());
	                		break;
	                	case TYPE_FLOAT:
	                		value = Float.valueOf(value.toString());
	                		break;
	                	case TYPE_DOUBLE:
	                		value = Double.valueOf(value.toString());
	                		break;
	                	}
	                } catch (Throwable thr) {
	                    throw new JspException(thr);
	                }
	            }
	        }
	    }

        try {
            // The editor converts String values only. Other values go to the setter as they are.
            if (valueClassType == TYPE_STRING && editor != null) {
            	// the editor is shared by every request for this property
            	synchronized (editor) {
            		editor.setAsText((String) value);
            		value = editor.getValue();
            	}
        	}
    		Object args[];
    		
        	if (writeMethodSupport[INDEX_DESCRIPTOR] instanceof IndexedPropertyDescriptor) {
        		// Indexed setters are written at index 0.
        		args = new Object[] { new Integer(0), value };
        	} else {
        		args = new Object[] { value };
        	}
    		
    		// Failures inside the setter come back as InvocationTargetException and are wrapped in
    		// a JspException like every other failure.
    		method.invoke(bean, args);
        } catch (Throwable thr) {
            throw new JspException(thr);
        }
	}

	/**
	 * Sets bean property values from the request data
	 * @param bean Bean instance
	 * @param request the client request carrying the parameters
	 * @throws JspException
	 */
	protected void setProperties(Object bean, ServletRequest request) throws JspException {
		// Every request parameter name is tried as a property name. Names with no matching setter
		// are skipped without error.
		Enumeration paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String property = (String) paramNames.nextElement();
            Object[] writeMethodSupport = getWriteMethodSupport(bean, property);
	        if (writeMethodSupport[INDEX_METHOD] != null) {
        		Method method = (Method) writeMethodSupport[INDEX_METHOD];
                Class propertyClass;
		        if (writeMethodSupport[INDEX_DESCRIPTOR] instanceof IndexedPropertyDescriptor) {
			        propertyClass = method.getParameterTypes()[1];
		        } else {
			        propertyClass = method.getParameterTypes()[0];
		        }
		
		        if (propertyClass.isArray()) {
	            	String[] values = request.getParameterValues(property);
	                // A parameter with no values leaves the property unchanged.
	                if (values != null && values.length > 0) {	                    
	                	// The String[] is passed through as it is when the component type can hold
	                	// a String, such as String or Object.
	                	Object array = values;
	                	Class componentClass = propertyClass.getComponentType();
	                	if (!componentClass.isAssignableFrom(String.class)) {
	                		// each value converted as a single value is, by the valueOf(String) of its type
	                		int index = s_jspTypeList.indexOf(componentClass);
	                		// index | 1 maps a primitive to its wrapper, so int.class at 8 gives
	                		// Integer.class at 9. Unlisted component types must declare a static
	                		// valueOf(String), or the lookup fails with a JspException.
	                		Class valueClass = (index >= 0 ? (Class) s_jspTypeList.get(index | 1) : componentClass);
	                		array = Array.newInstance(componentClass, values.length);
	                		try {
	                			for (int i = 0; i < values.length; i++) {
	                				// Character has no valueOf(String), so each value contributes
	                				// its first char. An empty value fails.
	                				Array.set(array, i, valueClass == Character.class ? new Character(values[i].charAt(0)) :
	                					valueClass.getMethod("valueOf", new Class[] { String.class }).invoke(null, new Object[] { values[i] }));
	                			}
	                		} catch (Throwable thr) {
	                			throw new JspException(thr);
	                		}
	                	}
		                // The built array still passes the type checks in setProperty, but never
		                // the editor.
		                setProperty(bean, property, array, writeMethodSupport);
	                }
	        	} else {
	            	String value = request.getParameter(property);
	                // Empty parameter values are skipped, leaving the property unchanged.
	                if (value != null && value.length() > 0) {
		                setProperty(bean, property, value, writeMethodSupport);
	                }
		        }
	        }
		}
	}

	/**
	 * Destroys the JspPage, and releases all used resources
	 */
	public void destroy() {
		// jspDestroy runs while the config is still set.
		jspDestroy();
		m_config = null;
	}

	/**
	 * Invoked before the servlet container takes the JspPage out of service
	 */
	public void jspDestroy() {
	}
	
	public String toString() {
		return new StringBuffer().
			append(getClass().getName()).
			append("[").
			append("info=").
			append(getServletInfo()).
			append("]").toString();
	}
	
    private ServletConfig m_config = null;
}
