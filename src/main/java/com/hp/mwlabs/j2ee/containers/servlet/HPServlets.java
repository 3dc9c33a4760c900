/*
 * Checks whether a servlet descriptor or servlet mapping carries one of three reserved names held
 * in the constants below. Both isValid overloads use exact, case-sensitive string matching and
 * return false for a null argument.
 */
package com.hp.mwlabs.j2ee.containers.servlet;

import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletDescriptor;
import com.hp.mwlabs.j2ee.containers.servlet.dd.ServletMapping;

public class HPServlets {
    public final static String JSP = "com.hp.mwlabs.servlet.jsp";   
    public final static String RESOURCE = "com.hp.mwlabs.servlet.resource";
    public final static String INVOKER = "com.hp.mwlabs.servlet.invoker";
    
    public HPServlets() {
    }
    
    /**
     * Matches the descriptor's name against the three constants. A non-null descriptor whose
     * getName() returns null throws NullPointerException, because equals is called on that name.
     */
    public static boolean isValid(ServletDescriptor sd) {  
        boolean result = false;
        
        if(sd != null) {
            if(sd.getName().equals(JSP)) {
                result = true;
            } else if(sd.getName().equals(RESOURCE)) {
                result = true;
            } else if(sd.getName().equals(INVOKER)) {
                result = true;
            }
        }
       
        return result;
    }
    
    /**
     * Applies the same check to a mapping's name. For example, a mapping named
     * "com.hp.mwlabs.servlet.invoker" returns true, while a differently cased name returns false.
     */
    public static boolean isValid(ServletMapping sm) {   
        boolean result = false;
        
        if(sm != null) {
            if(sm.getName().equals(JSP)) {
                result = true;
            } else if(sm.getName().equals(RESOURCE)) {
                result = true;
            } else if(sm.getName().equals(INVOKER)) {
                result = true;
            }
        }
                       
       return result;
    }
}
