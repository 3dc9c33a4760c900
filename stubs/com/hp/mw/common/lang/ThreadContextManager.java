// Stand-in for HP's common library: per-thread layers of context properties.
package com.hp.mw.common.lang;

import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ThreadContextManager
{
    private static final ThreadLocal<List<Layer>> s_layers = ThreadLocal.withInitial(ArrayList::new);

    static
    {
        // the JDK reads java.protocol.handler.pkgs only as a system property: honour the context property too
        URL.setURLStreamHandlerFactory(protocol ->
        {
            Object packages = getContextProperty("java.protocol.handler.pkgs", null);
            for (String name : packages == null ? new String[0] : packages.toString().split("\\|"))
            {
                try
                {
                    return (URLStreamHandler)Class.forName(name.trim() + "." + protocol + ".Handler").getDeclaredConstructor().newInstance();
                }
                catch (ReflectiveOperationException e)
                {
                    // no handler in this package
                }
            }
            return null;
        });
    }

    private ThreadContextManager()
    {
    }

    public static void pushContextLayer(Object owner)
    {
        s_layers.get().add(new Layer(owner));
    }

    /** Pushes a layer for owner holding a copy of props. */
    public static void pushContextLayer(Object owner, Map props)
    {
        Layer layer = new Layer(owner);
        layer.m_properties.putAll(props);
        s_layers.get().add(layer);
    }

    /** Removes the top-most layer of owner and every layer above it. */
    public static void popContextLayer(Object owner)
    {
        List<Layer> layers = s_layers.get();
        for (int i = layers.size() - 1; i >= 0; i--)
        {
            if (layers.get(i).m_owner == owner)
            {
                layers.subList(i, layers.size()).clear();
                return;
            }
        }
    }

    /** Sets name in the top layer, creating a base layer when there is none. */
    public static void setContextProperty(String name, Object value)
    {
        List<Layer> layers = s_layers.get();
        if (layers.isEmpty())
        {
            layers.add(new Layer(null));
        }
        layers.get(layers.size() - 1).m_properties.put(name, value);
    }

    /** The value of name in the top-most layer that has it, else defaultValue. */
    public static Object getContextProperty(String name, Object defaultValue)
    {
        List<Layer> layers = s_layers.get();
        for (int i = layers.size() - 1; i >= 0; i--)
        {
            Map<String, Object> properties = layers.get(i).m_properties;
            if (properties.containsKey(name))
            {
                return properties.get(name);
            }
        }
        return defaultValue;
    }

    private static final class Layer
    {
        private final Object m_owner;

        private final Map<String, Object> m_properties = new HashMap<>();

        private Layer(Object owner)
        {
            m_owner = owner;
        }
    }
}
