package org.jitsi.impl.unittest;

import java.util.HashMap;
import java.util.Map;

/**
 * The services (usually mocks) a test hands to the activator expectation
 * helpers, keyed by the simple name of the service's type.
 */
public class ServiceMap
{
    private final Map<String, Object> mServices = new HashMap<>();

    /**
     * Adds a service under the simple name of its type: for a generated mock
     * of an interface, the interface's name.
     *
     * @param service the service to add
     */
    public void put(Object service)
    {
        put(typeName(service.getClass()), service);
    }

    /**
     * Adds an object under the given name.
     */
    public void put(String name, Object service)
    {
        mServices.put(name, service);
    }

    /**
     * @param name the simple name of the service's type, or the name it was
     * added under
     * @return the service, or null if none was added under that name
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String name)
    {
        return (T) mServices.get(name);
    }

    private static String typeName(Class<?> clazz)
    {
        boolean generated = clazz.isSynthetic()
            || java.lang.reflect.Proxy.isProxyClass(clazz)
            || clazz.getName().contains("$Impl_")
            || clazz.getName().contains("$MockitoMock$");
        if (generated && clazz.getInterfaces().length > 0)
        {
            return clazz.getInterfaces()[0].getSimpleName();
        }
        if (generated && clazz.getSuperclass() != null)
        {
            return clazz.getSuperclass().getSimpleName();
        }
        return clazz.getSimpleName();
    }
}
