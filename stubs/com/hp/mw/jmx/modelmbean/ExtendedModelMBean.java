// Stand-in for HP's JMX library: a model MBean whose read-only attributes are the managed resource's public getters.
package com.hp.mw.jmx.modelmbean;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.management.JMException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.InvalidTargetObjectTypeException;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;

public class ExtendedModelMBean extends RequiredModelMBean
{
    public ExtendedModelMBean(Object managedResource) throws JMException, InvalidTargetObjectTypeException
    {
        setModelMBeanInfo(buildInfo(managedResource.getClass()));
        setManagedResource(managedResource, "ObjectReference");
    }

    /**
     * The name domain:name=...,type=..., plus the given properties; values
     * that ObjectName does not accept as they are get quoted.
     */
    public static ObjectName createName(String domain, String name, String type, Hashtable properties)
        throws MalformedObjectNameException
    {
        Hashtable all = new Hashtable(properties);
        all.put("name", name);
        all.put("type", type);
        Hashtable quoted = new Hashtable();
        for (Iterator i = all.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry)i.next();
            String value = entry.getValue().toString();
            boolean plain = value.length() > 0;
            for (int j = 0; j < value.length() && plain; j++)
            {
                plain = ",=:\"*?\n".indexOf(value.charAt(j)) < 0;
            }
            quoted.put(entry.getKey(), plain ? value : ObjectName.quote(value));
        }
        return new ObjectName(domain == null ? "" : domain, quoted);
    }

    private static ModelMBeanInfoSupport buildInfo(Class type) throws JMException
    {
        ArrayList attributes = new ArrayList();
        ArrayList operations = new ArrayList();
        HashSet names = new HashSet();
        Method[] methods = type.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Method m = methods[i];
            String method = m.getName();
            Class result = m.getReturnType();
            int prefix = method.startsWith("get") ? 3
                : (method.startsWith("is") && result == boolean.class) ? 2 : 0;
            if (prefix == 0 || method.length() == prefix || m.getParameterTypes().length > 0
                || result == void.class || Modifier.isStatic(m.getModifiers()) || method.equals("getClass"))
            {
                continue;
            }
            String name = method.substring(prefix);
            if (!names.add(name))
            {
                continue;
            }
            DescriptorSupport descriptor = new DescriptorSupport(new String[] {
                "name=" + name, "descriptorType=attribute", "getMethod=" + method });
            attributes.add(new ModelMBeanAttributeInfo(name, result.getName(), name, true, false, prefix == 2, descriptor));
            operations.add(new ModelMBeanOperationInfo(method, m));
        }
        return new ModelMBeanInfoSupport(type.getName(), type.getName(),
            (ModelMBeanAttributeInfo[])attributes.toArray(new ModelMBeanAttributeInfo[attributes.size()]),
            new ModelMBeanConstructorInfo[0],
            (ModelMBeanOperationInfo[])operations.toArray(new ModelMBeanOperationInfo[operations.size()]),
            new ModelMBeanNotificationInfo[0]);
    }
}
